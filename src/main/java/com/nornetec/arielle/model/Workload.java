/*
 * Keeps a workload's type, demo flag, own settings and results in the order they were added.
 * Effective settings are rebuilt on every call by overlaying the own Settings with what the parent
 * set hands down, so a change at any level shows up at once. Results are only ever appended;
 * readers get copies, and the score lookup walks them newest first.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * One workload of a run and its results. Its effective settings are its own, overridden by those
 * of its set and then by the run's.
 */
public class Workload {
    private final WorkloadType type;
    private final boolean demo;
    private final Settings settings = new Settings();
    private final List<WorkloadResult> results = new ArrayList<>();
    /**
     * Set only through setParent, which WorkloadSet.addWorkload calls; it stays null for a
     * workload never added to a set, and then only the own settings apply.
     */
    private WorkloadSet parent;

    public Workload(WorkloadType type, boolean demo) {
        this.type = type;
        this.demo = demo;
    }

    void setParent(WorkloadSet parent) {
        this.parent = parent;
    }

    public WorkloadType getType() {
        return type;
    }

    public boolean isDemo() {
        return demo;
    }

    /**
     * The set that holds this workload.
     */
    public WorkloadSet getParentWorkload() {
        return parent;
    }

    public void setSetting(ConcreteSetting setting) {
        settings.set(setting);
    }

    /**
     * The workload's own settings, without those it inherits.
     */
    public ImmutableList<ConcreteSetting> getOwnSettings() {
        return settings.list();
    }

    /**
     * The effective settings.
     */
    public ImmutableList<ConcreteSetting> getSettings() {
        return parent == null ? settings.list() : settings.overlaidWith(parent.getSettingsForWorkloads());
    }

    /**
     * The effective setting of that type, null if none.
     */
    public ConcreteSetting getSettingByType(SettingType type) {
        // Returns the first match in the effective list's order; each call pays for one overlay
        // through getSettings.
        for (ConcreteSetting setting : getSettings()) {
            if (setting.getType() == type) {
                return setting;
            }
        }
        return null;
    }

    public boolean getBooleanSetting(SettingType type, boolean defaultValue) {
        ConcreteSetting setting = getSettingByType(type);
        // The default is used only when no effective setting of this type exists; otherwise the
        // setting's own boolean is returned.
        return setting == null ? defaultValue : setting.getBooleanValue();
    }

    public void addResult(WorkloadResult result) {
        results.add(result);
    }

    public ImmutableList<WorkloadResult> getResults() {
        // A copy, so results added later do not appear in a list already handed out.
        return ImmutableList.copyOf(results);
    }

    /**
     * The latest OK typed primary result as a score; null when there is none.
     */
    public CompoundResult getCompoundResult() {
        // Scans from the last added result backwards and skips results that are not OK or whose
        // primary item is null or untyped. For example, results [OK typed 10, OK untyped, not OK]
        // give a score of 10. Deviation, unit and the item's own status are not looked at.
        for (int i = results.size() - 1; i >= 0; i--) {
            WorkloadResult result = results.get(i);
            if (result.getStatus() == Status.OK && result.getPrimaryResultItem() instanceof TypedWorkloadResultItem) {
                TypedWorkloadResultItem item = (TypedWorkloadResultItem) result.getPrimaryResultItem();
                return new CompoundResult(new Score(item.getResultType(), item.getValue()));
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
