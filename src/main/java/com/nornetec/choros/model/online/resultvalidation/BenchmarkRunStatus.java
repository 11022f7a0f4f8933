/*
 * Final state of a benchmark run as carried in a test's validation result.
 */
package com.nornetec.choros.model.online.resultvalidation;

public enum BenchmarkRunStatus {
    ERROR,
    CANCELLED,
    FEATURE_TEST,
    CUSTOM,
    OK
}
