/*
 * Pairs a test family with a preset and derives the combined constant name from both. Battery
 * status and host products come from the family, custom status from the preset.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

/**
 * One test: a family run with one preset. TestDb keeps a single instance per pair, so instances are
 * compared by identity.
 */
public final class TestAndPresetType {
    /**
     * Matched at the end of the family's constant name to decide where the preset name goes.
     */
    private static final String STRESS_TEST_SUFFIX = "_STRESS_TEST";

    private final BenchmarkTestFamily benchmarkTestFamily;
    private final Preset preset;
    private final String javaConstantName;

    public TestAndPresetType(BenchmarkTestFamily benchmarkTestFamily, Preset preset) {
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.preset = preset;
        // For example family X_STRESS_TEST with preset P gives X_P_STRESS_TEST, while family X
        // with preset P gives X_P.
        String family = benchmarkTestFamily.name();
        // Stress tests keep their suffix last, e.g. FIRE_STRIKE_PERFORMANCE_STRESS_TEST.
        this.javaConstantName = family.endsWith(STRESS_TEST_SUFFIX)
                ? family.substring(0, family.length() - STRESS_TEST_SUFFIX.length()) + "_" + preset.name() + STRESS_TEST_SUFFIX
                : family + "_" + preset.name();
    }

    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return benchmarkTestFamily;
    }

    public Preset getPreset() {
        return preset;
    }

    public String getJavaConstantName() {
        return javaConstantName;
    }

    public boolean isCustom() {
        // Identity comparison suffices because enum constants are singletons.
        return preset == Preset.CUSTOM;
    }

    public boolean isBattery() {
        return BenchmarkTestFamily.BATTERY_TESTS.contains(benchmarkTestFamily);
    }

    public ImmutableSet<Product> getProducts() {
        return benchmarkTestFamily.getHostProducts();
    }

    @Override
    public String toString() {
        return javaConstantName;
    }
}
