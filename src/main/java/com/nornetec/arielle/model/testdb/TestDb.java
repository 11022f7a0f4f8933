package com.nornetec.arielle.model.testdb;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The test database: one canonical TestAndPresetType per family and preset, built from
 * BenchmarkTestFamily and its presets.
 */
public final class TestDb {
    private static final Map<Pair<BenchmarkTestFamily, Preset>, TestAndPresetType> TESTS = new ConcurrentHashMap<>();
    private static final Map<String, TestAndPresetType> TESTS_BY_CONSTANT_NAME = new ConcurrentHashMap<>();

    private TestDb() {
    }

    /**
     * Safe to call more than once: tests already loaded keep their instances.
     */
    public static void loadAllBenchmarkTests() {
        for (BenchmarkTestFamily family : BenchmarkTestFamily.values()) {
            for (Preset preset : family.getPresets()) {
                getTest(family, preset);
            }
        }
    }

    /**
     * The same pair always gives the same instance; a pair the family does not list is added on
     * first use.
     */
    public static TestAndPresetType getTest(BenchmarkTestFamily family, Preset preset) {
        return TESTS.computeIfAbsent(Pair.makePair(family, preset), key -> {
            TestAndPresetType test = new TestAndPresetType(family, preset);
            TESTS_BY_CONSTANT_NAME.put(test.getJavaConstantName(), test);
            return test;
        });
    }

    /**
     * Null when no test has that name.
     */
    public static TestAndPresetType getTestByJavaConstantName(String javaConstantName) {
        return javaConstantName == null ? null : TESTS_BY_CONSTANT_NAME.get(javaConstantName);
    }
}
