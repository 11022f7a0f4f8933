/*
 * Wraps a sampling kind for series keys; only UNKNOWN exists.
 */
package com.nornetec.arielle.monitoring;

/**
 * How a series was sampled.
 */
public class SamplingInfo {
    private final SamplingInfoTypeEnum type;

    public SamplingInfo(SamplingInfoTypeEnum type) {
        this.type = type;
    }
}
