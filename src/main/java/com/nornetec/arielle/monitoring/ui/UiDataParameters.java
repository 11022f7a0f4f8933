package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;

import java.util.List;

/**
 * What a UiDataBuilder selects. Field names are the ones its callers use.
 */
public class UiDataParameters<T> {
    /**
     * The variable, unit and variant to select.
     */
    public AbstractUiDataType<T> UiDataType;
    /**
     * When set, only samples from an event of this type on count...
     */
    public BenchmarkEventType EventTypeKeepStart;
    /**
     * ...until an event of this type.
     */
    public BenchmarkEventType EventTypeKeepEnd;
    /**
     * Only samples while one of these workloads runs; null or empty means all workloads.
     */
    public List<WorkloadType> Workloads;
}
