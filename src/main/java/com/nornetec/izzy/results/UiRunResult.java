/*
 * Builds the UI view of a run result once, at construction. For each test in the run state it
 * picks a product and creates one UiResult with the run's application version and raw monitoring
 * data, keeping the system info alongside.
 */
package com.nornetec.izzy.results;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * UI-facing view of an opened result: one UiResult per test of the run, and the system info of
 * the machine it ran on.
 */
public class UiRunResult {

    private final ImmutableList<UiResult> results;
    private final SystemInfo systemInfo;

    /**
     * Settings and scores are looked up for the product and application version the run recorded;
     * without a recorded product name, each test's first product is used.
     */
    public UiRunResult(BenchmarkRunState runState, SystemInfo systemInfo,
            ImmutableMap<String, ImmutableList<Double>> rawMonitoringData) {
        this.systemInfo = systemInfo;
        InfoItem versionItem = runState.getApplicationInfo().getInfoItem(InfoItemType.APPLICATION_VERSION);
        // A run without a recorded version passes a null version on to UiResult.
        Version applicationVersion = versionItem == null ? null : new Version(versionItem.getValue());
        InfoItem nameItem = runState.getApplicationInfo().getInfoItem(InfoItemType.APPLICATION_NAME);

        ImmutableList.Builder<UiResult> builder = ImmutableList.builder();
        for (BenchmarkTestInfoItem test : runState.getBenchmarkTestInfoItems()) {
            // Defaults to the test's first product; every test must list at least one, or next()
            // throws.
            Product product = test.getTestAndPresetType().getProducts().iterator().next();
            // Scans all products for one whose name equals the recorded application name; if
            // several matched, the last in declaration order would win, and with no match the
            // default stays.
            for (Product p : Product.values()) {
                if (nameItem != null && p.getName().equals(nameItem.getValue())) {
                    product = p;
                }
            }
            builder.add(new UiResult(runState, product, applicationVersion, test, rawMonitoringData));
        }
        this.results = builder.build();
    }

    public ImmutableList<UiResult> getResults() {
        return results;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }
}
