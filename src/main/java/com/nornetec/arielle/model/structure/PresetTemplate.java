/*
 * Holds a preset's setting templates and workload sets as read from JSON, with absent lists
 * replaced by empty ones. BenchmarkTest picks one of these by its preset, and the workload sets
 * keep the order given.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.Preset;

/**
 * One preset of a test: the setting templates the UI shows (with their default values) and the
 * workload sets it runs, in order.
 */
public class PresetTemplate {
    private final Preset preset;
    private final ImmutableList<SettingTemplate> settings;
    private final ImmutableList<WorkloadSetTemplate> workloadSets;

    @JsonCreator
    public PresetTemplate(@JsonProperty("preset") Preset preset, @JsonProperty("settings") ImmutableList<SettingTemplate> settings,
                          @JsonProperty("workloadSets") ImmutableList<WorkloadSetTemplate> workloadSets) {
        this.preset = preset;
        // Null from a missing property becomes an empty list, so a preset may define no settings
        // or run no workload sets without breaking callers that iterate.
        this.settings = settings == null ? ImmutableList.of() : settings;
        this.workloadSets = workloadSets == null ? ImmutableList.of() : workloadSets;
    }

    public Preset getPreset() {
        return preset;
    }

    public ImmutableList<SettingTemplate> getSettings() {
        return settings;
    }

    public ImmutableList<WorkloadSetTemplate> getWorkloadSets() {
        return workloadSets;
    }
}
