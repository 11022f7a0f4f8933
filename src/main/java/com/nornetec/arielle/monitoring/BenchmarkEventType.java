/*
 * Event kinds; their constant names are what Event writes and parses, so renaming one breaks
 * reading stored events.
 */
package com.nornetec.arielle.monitoring;

/**
 * Kinds of events recorded in the monitoring data.
 */
public enum BenchmarkEventType {
    BEGIN_WORKLOAD_WORK,
    END_WORKLOAD_WORK,
    WORKLOAD_EVENT,
    INDICATOR,
    RANGE_START,
    RANGE_END,
    RISE_START,
    RISE_END,
    FALL_START,
    FALL_END,
    RENDER_CALL;

    public String getName() {
        return name();
    }
}
