/*
 * Pairs a workload type with the concrete settings it starts with, read from JSON; the list is
 * never null.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.WorkloadType;

/**
 * A workload of a preset with the settings it is started with.
 */
public class WorkloadTemplate {
    private final WorkloadType type;
    private final ImmutableList<ConcreteSetting> settings;

    @JsonCreator
    public WorkloadTemplate(@JsonProperty("type") WorkloadType type, @JsonProperty("settings") ImmutableList<ConcreteSetting> settings) {
        this.type = type;
        // An absent "settings" property gives an empty list rather than null, so callers iterate
        // without checking.
        this.settings = settings == null ? ImmutableList.of() : settings;
    }

    public WorkloadType getType() {
        return type;
    }

    public ImmutableList<ConcreteSetting> getSettings() {
        return settings;
    }
}
