/*
 * Ties a test and preset to the definition version a run used and to whether the test was chosen
 * explicitly; the test and the flag are fixed, while the version can be set later.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * One test of a run. An explicit test was selected to run; others came along with it.
 */
public class BenchmarkTestInfoItem {
    private final TestAndPresetType testAndPresetType;
    /**
     * May be null; ExportServiceImpl then leaves out the version attribute.
     */
    private BenchmarkTestVersion benchmarkTestVersion;
    private final boolean explicit;

    public BenchmarkTestInfoItem(TestAndPresetType testAndPresetType, BenchmarkTestVersion benchmarkTestVersion, boolean explicit) {
        this.testAndPresetType = testAndPresetType;
        this.benchmarkTestVersion = benchmarkTestVersion;
        this.explicit = explicit;
    }

    public TestAndPresetType getTestAndPresetType() {
        return testAndPresetType;
    }

    public BenchmarkTestVersion getBenchmarkTestVersion() {
        return benchmarkTestVersion;
    }

    public void setBenchmarkTestVersion(BenchmarkTestVersion benchmarkTestVersion) {
        this.benchmarkTestVersion = benchmarkTestVersion;
    }

    public boolean isExplicit() {
        return explicit;
    }

    @Override
    public String toString() {
        return testAndPresetType.toString();
    }
}
