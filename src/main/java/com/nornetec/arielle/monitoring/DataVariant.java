/*
 * Tells UiDataBuilder whether to pass on samples or per-workload aggregates.
 */
package com.nornetec.arielle.monitoring;

/**
 * RAW gives every sample; HIGH, LOW and AVERAGE give one value per workload.
 */
public enum DataVariant {
    RAW,
    HIGH,
    LOW,
    AVERAGE
}
