/*
 * Groups the workload templates a preset runs as one step under a workload type, read from JSON
 * with a missing list made empty.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.WorkloadType;

/**
 * The workloads run as one step of a preset; the set is typed by its main workload.
 */
public class WorkloadSetTemplate {
    private final WorkloadType type;
    private final ImmutableList<WorkloadTemplate> workloads;

    @JsonCreator
    public WorkloadSetTemplate(@JsonProperty("type") WorkloadType type, @JsonProperty("workloads") ImmutableList<WorkloadTemplate> workloads) {
        this.type = type;
        // Null from an absent "workloads" property becomes an empty list, so a set may hold no
        // workloads.
        this.workloads = workloads == null ? ImmutableList.of() : workloads;
    }

    public WorkloadType getType() {
        return type;
    }

    public ImmutableList<WorkloadTemplate> getWorkloads() {
        return workloads;
    }
}
