package com.nornetec.choros.model.online.proxycon;

/**
 * An anomaly whose kinds are ordered, as enum constants are.
 */
public interface OrderedAnomaly<T> extends Anomaly {
}
