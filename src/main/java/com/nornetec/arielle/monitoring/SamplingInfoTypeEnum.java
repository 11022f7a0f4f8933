/*
 * Sampling kinds for SamplingInfo; UNKNOWN is the only one.
 */
package com.nornetec.arielle.monitoring;

public enum SamplingInfoTypeEnum {
    UNKNOWN
}
