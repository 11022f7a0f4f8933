/*
 * Holds one DLC entry that Jackson reads from dlcs.json through the annotated constructor, whose
 * property names match the JSON keys.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * A DLC of the product: its name, flags and the tests it provides, in order.
 */
public class DlcDefinition {
    private final String dlcName;
    private final ImmutableSet<DlcFlag> flags;
    private final ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests;

    @JsonCreator
    public DlcDefinition(@JsonProperty("dlcName") String dlcName, @JsonProperty("flags") ImmutableSet<DlcFlag> flags,
                         @JsonProperty("providedBenchmarkTests") ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests) {
        this.dlcName = dlcName;
        // Absent flags or test lists become empty collections, so those getters never return null.
        // dlcName is kept as given and may be null.
        this.flags = flags == null ? ImmutableSet.of() : flags;
        this.providedBenchmarkTests = providedBenchmarkTests == null ? ImmutableList.of() : providedBenchmarkTests;
    }

    public String getDlcName() {
        return dlcName;
    }

    public ImmutableSet<DlcFlag> getFlags() {
        return flags;
    }

    public ImmutableList<DlcProvidedBenchmarkTest> getProvidedBenchmarkTests() {
        return providedBenchmarkTests;
    }

    public ImmutableList<TestAndPresetType> getBenchmarkTests() {
        // Builds a new list on each call, one test per provided entry in the same order. For
        // example, two provided entries give their two benchmark tests.
        return providedBenchmarkTests.stream().map(DlcProvidedBenchmarkTest::getBenchmarkTest).collect(ImmutableList.toImmutableList());
    }
}
