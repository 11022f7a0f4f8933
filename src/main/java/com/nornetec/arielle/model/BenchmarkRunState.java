/*
 * Holds the mutable model of one benchmark run. Tests, workload sets, calculated results and run
 * errors are kept in insertion order and handed out as immutable copies, so callers get snapshots
 * that later changes do not alter. Run-level settings go through a Settings map keyed by raw name.
 * The workloads of all sets are flattened again on every request, so the indexes used by
 * findByIndex and by the execution cursor count across set boundaries. Scores are derived from the
 * stored BenchmarkResults by pass index rather than kept separately.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A benchmark run: its tests, settings, workload sets with their results, calculated scores, errors
 * and the cursor of the running workload. Workload indexes run over the workloads of all sets in
 * order.
 */
public class BenchmarkRunState {
    private final ApplicationInfo applicationInfo = new ApplicationInfo();
    private final List<BenchmarkTestInfoItem> benchmarkTestInfoItems = new ArrayList<>();
    private final Settings settings = new Settings();
    private final List<WorkloadSet> sets = new ArrayList<>();
    private final List<BenchmarkResult> results = new ArrayList<>();
    private final List<BenchmarkRunError> runErrors = new ArrayList<>();
    /**
     * The cursor starts at the first workload with looping counter 0.
     */
    private BmRunExecutionState bmRunExecutionState = new BmRunExecutionState(0, 0);

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public void addBenchmarkTestInfoItem(BenchmarkTestInfoItem item) {
        benchmarkTestInfoItems.add(item);
    }

    public ImmutableList<BenchmarkTestInfoItem> getBenchmarkTestInfoItems() {
        return ImmutableList.copyOf(benchmarkTestInfoItems);
    }

    /**
     * Null when no test was selected explicitly.
     */
    public BenchmarkTestInfoItem findFirstExplicitBenchmarkTestInfoitem() {
        // Returns the earliest explicit test in insertion order.
        return benchmarkTestInfoItems.stream().filter(BenchmarkTestInfoItem::isExplicit).findFirst().orElse(null);
    }

    public ImmutableList<TestAndPresetType> getTests() {
        return benchmarkTestInfoItems.stream().map(BenchmarkTestInfoItem::getTestAndPresetType).collect(ImmutableList.toImmutableList());
    }

    /**
     * The explicitly selected tests.
     */
    public ImmutableList<TestAndPresetType> getSelectedTestAndPresetTypes() {
        return benchmarkTestInfoItems.stream().filter(BenchmarkTestInfoItem::isExplicit)
                .map(BenchmarkTestInfoItem::getTestAndPresetType).collect(ImmutableList.toImmutableList());
    }

    public ImmutableSet<BenchmarkTestFamily> getBenchmarkTestFamilies() {
        // Duplicate families collapse, and the set keeps the order in which families first appear
        // among the tests.
        return benchmarkTestInfoItems.stream().map(item -> item.getTestAndPresetType().getBenchmarkTestFamily())
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Replaces the run-level setting of the same type (of the same raw name for UNKNOWN settings).
     */
    public void setSetting(ConcreteSetting setting) {
        settings.set(setting);
    }

    /**
     * The run-level setting of that type, null if none.
     */
    public ConcreteSetting getSettingByType(SettingType type) {
        return settings.getByType(type);
    }

    public void removeSettingByType(SettingType type) {
        settings.removeByType(type);
    }

    /**
     * The run-level settings.
     */
    public ImmutableList<ConcreteSetting> getSettings() {
        return settings.list();
    }

    /**
     * The effective settings of every workload in order, then the run-level settings.
     */
    public ImmutableList<ConcreteSetting> getSettingsFromWorkloads() {
        ImmutableList.Builder<ConcreteSetting> all = ImmutableList.builder();
        // The result may hold the same setting type several times, once per workload and again at
        // run level.
        for (Workload workload : getAllWorkloads()) {
            all.addAll(workload.getSettings());
        }
        return all.addAll(settings.list()).build();
    }

    public void addSet(WorkloadSet set) {
        // The parent link is set before the set joins the list, tying the set to this run.
        set.setParent(this);
        sets.add(set);
    }

    public ImmutableList<WorkloadSet> getSets() {
        return ImmutableList.copyOf(sets);
    }

    /**
     * Rebuilt on each call from the sets' current workloads, so an index always reflects the sets
     * as they are now; getWorkloadCount and findByIndex pay this cost every time.
     */
    public ImmutableList<Workload> getAllWorkloads() {
        ImmutableList.Builder<Workload> all = ImmutableList.builder();
        for (WorkloadSet set : sets) {
            all.addAll(set.getWorkloads());
        }
        return all.build();
    }

    public int getWorkloadCount() {
        return getAllWorkloads().size();
    }

    /**
     * The workload at that index over all sets; null when the index is out of range.
     */
    public Workload findByIndex(int index) {
        ImmutableList<Workload> all = getAllWorkloads();
        // Negative and too-large indexes both give null rather than an exception.
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    public BmRunExecutionState getBmRunExecutionState() {
        return bmRunExecutionState;
    }

    /**
     * BmRunExecutionState is immutable, so advancing the cursor means storing here the value
     * returned by its increment method.
     */
    public void setBmRunExecutionState(BmRunExecutionState bmRunExecutionState) {
        this.bmRunExecutionState = bmRunExecutionState;
    }

    public void addRunError(BenchmarkRunError error) {
        runErrors.add(error);
    }

    public ImmutableList<BenchmarkRunError> getRunErrors() {
        return ImmutableList.copyOf(runErrors);
    }

    /**
     * Replaces all calculated scores.
     */
    public void setResults(List<BenchmarkResult> newResults) {
        // Clearing and then adding copies the given entries, so later additions to or removals
        // from the caller's list do not reach this state.
        results.clear();
        results.addAll(newResults);
    }

    public ImmutableList<BenchmarkResult> getResults() {
        return ImmutableList.copyOf(results);
    }

    /**
     * The number of passes the workloads have results for.
     */
    public int getRunCount() {
        // Starts at -1 so a run without workload results gives 0. Results for passes 0 and 2 give
        // 3, because the highest index decides, not the number of distinct passes.
        int maxPass = -1;
        for (Workload workload : getAllWorkloads()) {
            for (WorkloadResult result : workload.getResults()) {
                maxPass = Math.max(maxPass, result.getPassIndex());
            }
        }
        return maxPass + 1;
    }

    /**
     * The calculated scores of a pass; index -1 gives the run-level scores. A later score of the
     * same type replaces an earlier one.
     */
    public ImmutableMap<ResultType, Score> getScoresForPassIndex(int passIndex) {
        ImmutableMap.Builder<ResultType, Score> scores = ImmutableMap.builder();
        // Each result of the pass becomes a Score of its type and value. With two run-level
        // results of one type, 10 then 12, pass -1 maps that type to 12, because buildKeepingLast
        // keeps the last put instead of failing on the duplicate key.
        for (BenchmarkResult result : results) {
            if (result.getPassIndex() == passIndex) {
                scores.put(result.getResultType(), new Score(result.getResultType(), result.getValue()));
            }
        }
        return scores.buildKeepingLast();
    }
}
