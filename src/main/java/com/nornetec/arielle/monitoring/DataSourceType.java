/*
 * Names the origin of a series; the benchmark itself is the only one.
 */
package com.nornetec.arielle.monitoring;

/**
 * Where a series comes from.
 */
public enum DataSourceType {
    BENCHMARK
}
