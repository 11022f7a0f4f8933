/*
 * Describes one test entry of a DLC as Jackson builds it from JSON. Test names are resolved to
 * TestAndPresetType objects while the object is constructed, so a bad name stops the whole read.
 * Other text fields are kept as given and absent collections become empty. getLicenseRequirement
 * derives a single licence from the flags.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.structure.CuratedSettings;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A test a DLC provides, with its custom variant, stress test, groups and flags. Tests are the
 * canonical TestDb instances.
 */
public class DlcProvidedBenchmarkTest {
    /**
     * Never null once built, because a failed lookup throws instead.
     */
    private final TestAndPresetType benchmarkTest;
    /**
     * Null when the JSON has no customTest; otherwise it is resolved the same way as
     * benchmarkTest.
     */
    private final TestAndPresetType customTest;
    /**
     * Stays a name and is not resolved here, so an unknown stress test name is not caught by this
     * class.
     */
    private final String defaultStressTest;
    private final String testVariantGroup;
    private final String comparableGroup;
    private final boolean hidden;
    private final ImmutableSet<DlcProvidedTestFlag> flags;
    private final ImmutableList<CuratedSettings> curatedSettings;

    /**
     * Tests are given by their java constant names; an unknown name throws IllegalArgumentException.
     */
    @JsonCreator
    public DlcProvidedBenchmarkTest(@JsonProperty("benchmarkTest") String benchmarkTest,
                                    @JsonProperty("customTest") String customTest,
                                    @JsonProperty("defaultStressTest") String defaultStressTest,
                                    @JsonProperty("testVariantGroup") String testVariantGroup,
                                    @JsonProperty("comparableGroup") String comparableGroup,
                                    @JsonProperty("hidden") boolean hidden,
                                    @JsonProperty("flags") ImmutableSet<DlcProvidedTestFlag> flags,
                                    @JsonProperty("curatedSettings") ImmutableList<CuratedSettings> curatedSettings) {
        // Resolution happens during construction, so Jackson reports an unknown name as a failure
        // to create the object, wrapping the IllegalArgumentException.
        this.benchmarkTest = findTest(benchmarkTest);
        this.customTest = customTest == null ? null : findTest(customTest);
        this.defaultStressTest = defaultStressTest;
        this.testVariantGroup = testVariantGroup;
        this.comparableGroup = comparableGroup;
        this.hidden = hidden;
        this.flags = flags == null ? ImmutableSet.of() : flags;
        this.curatedSettings = curatedSettings == null ? ImmutableList.of() : curatedSettings;
    }

    private static TestAndPresetType findTest(String javaConstantName) {
        // Every lookup first calls TestDb.loadAllBenchmarkTests and only then asks TestDb for the
        // name.
        TestDb.loadAllBenchmarkTests();
        TestAndPresetType test = TestDb.getTestByJavaConstantName(javaConstantName);
        if (test == null) {
            throw new IllegalArgumentException("unknown test " + javaConstantName);
        }
        return test;
    }

    public TestAndPresetType getBenchmarkTest() {
        return benchmarkTest;
    }

    /**
     * Null when the test has no custom variant.
     */
    public TestAndPresetType getCustomTest() {
        return customTest;
    }

    /**
     * The java constant name of the matching stress test, or null.
     */
    public String getDefaultStressTest() {
        return defaultStressTest;
    }

    public String getTestVariantGroup() {
        return testVariantGroup;
    }

    public String getComparableGroup() {
        return comparableGroup;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ImmutableSet<DlcProvidedTestFlag> getFlags() {
        return flags;
    }

    /**
     * The licence the test needs, or null when it names none.
     */
    public DlcProvidedTestFlag getLicenseRequirement() {
        // ImmutableSet keeps insertion order, so when several licence flags are listed the first
        // one in the JSON wins. For example, flags [RECOMMENDED, ADVANCED_LICENSE] give
        // ADVANCED_LICENSE.
        return flags.stream().filter(DlcProvidedTestFlag::isLicenseFlag).findFirst().orElse(null);
    }

    public ImmutableList<CuratedSettings> getCuratedSettings() {
        return curatedSettings;
    }
}
