/*
 * Owns an ordered list of workloads and its own settings, and sits between each workload and the
 * run. addWorkload links each workload back to the set, and workloads then ask the set for its
 * settings combined with the run's. Readers get copies of the workload list.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of workloads run together, with settings for all of them.
 */
public class WorkloadSet {
    private final WorkloadType type;
    private final Settings settings = new Settings();
    private final List<Workload> workloads = new ArrayList<>();
    private BenchmarkRunState parent;

    public WorkloadSet(WorkloadType type) {
        this.type = type;
    }

    void setParent(BenchmarkRunState parent) {
        this.parent = parent;
    }

    public WorkloadType getType() {
        return type;
    }

    public void setSetting(ConcreteSetting setting) {
        settings.set(setting);
    }

    /**
     * The set's own setting of that type, null if none.
     */
    public ConcreteSetting getSettingByType(SettingType type) {
        // Unlike Workload.getSettingByType, this looks only at the set's own settings, not the
        // run's.
        return settings.getByType(type);
    }

    /**
     * The set's own settings.
     */
    public ImmutableList<ConcreteSetting> getSettings() {
        return settings.list();
    }

    /**
     * The set's settings with the run's laid over them.
     */
    ImmutableList<ConcreteSetting> getSettingsForWorkloads() {
        // Without a run parent, only the set's own settings are passed down.
        return parent == null ? settings.list() : settings.overlaidWith(parent.getSettings());
    }

    public void addWorkload(Workload workload) {
        // The back-link is set before the workload is listed, so once listed it already sees this
        // set's settings.
        workload.setParent(this);
        workloads.add(workload);
    }

    public ImmutableList<Workload> getWorkloads() {
        return ImmutableList.copyOf(workloads);
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
