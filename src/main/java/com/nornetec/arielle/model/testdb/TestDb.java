/*
 * Keeps canonical test and result-type instances in static maps. getTest creates tests on demand
 * and also indexes each new test by constant name, so the name lookups find only tests getTest has
 * already made. loadAllBenchmarkTests creates every family's listed presets up front and should
 * run before lookups by name. Result types live in a nested holder class whose maps are filled
 * from the catalogue when the class is first touched, and are then fixed.
 */
package com.nornetec.arielle.model.testdb;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The test database: one canonical TestAndPresetType per family and preset, built from
 * BenchmarkTestFamily and its presets, and one canonical ResultType per name, read from the
 * catalogue /testdb/result-types.json.
 */
public final class TestDb {
    /**
     * Written only inside getTest, which also writes TESTS_BY_CONSTANT_NAME, so the two maps grow
     * together.
     */
    private static final Map<Pair<BenchmarkTestFamily, Preset>, TestAndPresetType> TESTS = new ConcurrentHashMap<>();
    private static final Map<String, TestAndPresetType> TESTS_BY_CONSTANT_NAME = new ConcurrentHashMap<>();

    private TestDb() {
    }

    /**
     * Safe to call more than once: tests already loaded keep their instances, and the result type
     * catalogue is read only once.
     */
    public static void loadAllBenchmarkTests() {
        // Touching ResultTypes first reads the catalogue, so a missing or malformed catalogue
        // fails here rather than at a later lookup.
        ResultTypes.load();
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
        // computeIfAbsent runs the creator atomically, at most once per pair, so two callers never
        // get different instances. The name index is written inside it so each test is indexed
        // exactly when it is created.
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

    /**
     * The online services name tests by their constant name in any letter case; null when none
     * matches.
     */
    public static TestAndPresetType findTestByShortName(String shortName) {
        // Upper-casing with Locale.ROOT keeps the result independent of the default locale, so
        // "abc_def" finds ABC_DEF on any system.
        return shortName == null ? null : TESTS_BY_CONSTANT_NAME.get(shortName.toUpperCase(Locale.ROOT));
    }

    /**
     * Null when no result type has that name.
     */
    public static ResultType findResultTypeByJavaConstantName(String javaConstantName) {
        // Reading BY_JAVA_CONSTANT_NAME loads the catalogue on first use.
        return javaConstantName == null ? null : ResultTypes.BY_JAVA_CONSTANT_NAME.get(javaConstantName);
    }

    /**
     * Throws IllegalArgumentException when no result type has that camel-case name.
     */
    public static ResultType getResultTypeByCamelCaseName(String camelCaseName) {
        // Null and unknown names both end in the exception, never in a null return.
        ResultType type = camelCaseName == null ? null : ResultTypes.BY_CAMEL_CASE_NAME.get(camelCaseName);
        if (type == null) {
            throw new IllegalArgumentException("unknown result type " + camelCaseName);
        }
        return type;
    }

    /**
     * The tests a result belongs to: the test of its family and preset, or every test of its family
     * when the preset is UNKNOWN. Empty for results of no family.
     */
    public static ImmutableList<TestAndPresetType> getTestsByResultType(ResultType resultType) {
        BenchmarkTestFamily family = resultType.getBenchmarkTestFamily();
        if (family == BenchmarkTestFamily.UNKNOWN) {
            return ImmutableList.of();
        }
        // A known preset gives a one-test list. Otherwise the list holds one test per preset in
        // the order family.getPresets() gives, and getTest creates any test not made yet.
        if (resultType.getPreset() != Preset.UNKNOWN) {
            return ImmutableList.of(getTest(family, resultType.getPreset()));
        }
        return family.getPresets().stream().map(preset -> getTest(family, preset)).collect(ImmutableList.toImmutableList());
    }

    /**
     * Loaded on first use. An entry names the constant, base type, family, preset and priority; the
     * level defaults to the base type's level and the camel-case name is derived from the constant
     * name (TIME_SPY_GT1 gives TimeSpyGt1).
     */
    private static final class ResultTypes {
        /**
         * The JVM runs these initialisers once, on first use of the class, and in this order, so
         * BY_CAMEL_CASE_NAME is built from a finished BY_JAVA_CONSTANT_NAME. An exception while
         * reading leaves the class unusable for the rest of the run.
         */
        static final ImmutableMap<String, ResultType> BY_JAVA_CONSTANT_NAME = read();
        /**
         * toImmutableMap throws IllegalArgumentException when two types share a camel-case name.
         */
        static final ImmutableMap<String, ResultType> BY_CAMEL_CASE_NAME = BY_JAVA_CONSTANT_NAME.values().stream()
                .collect(ImmutableMap.toImmutableMap(ResultType::getCamelCaseName, t -> t));

        /**
         * Does nothing itself: calling it makes sure the catalogue has been read.
         */
        static void load() {
        }

        private static ImmutableMap<String, ResultType> read() {
            try (InputStream in = TestDb.class.getResourceAsStream("/testdb/result-types.json")) {
                if (in == null) {
                    throw new IllegalStateException("result type catalogue missing");
                }
                // build() rejects a repeated constant name, so each name may appear in the
                // catalogue only once.
                ImmutableMap.Builder<String, ResultType> builder = ImmutableMap.builder();
                // Each element of the root node is taken as one entry.
                for (JsonNode entry : JsonUtil.getCommonMapper().readTree(in)) {
                    // A missing "name" gives null from get and fails with NullPointerException;
                    // every other field is optional.
                    String name = entry.get("name").asText();
                    // Absent fields fall back through the path(...).asText and asInt defaults:
                    // base type, family and preset to UNKNOWN, and priority to 0. A name outside
                    // the enum throws IllegalArgumentException from valueOf.
                    ResultBaseType baseType = ResultBaseType.valueOf(entry.path("baseType").asText("UNKNOWN"));
                    // With no "level" the base type's own level is used; a given level overrides
                    // it.
                    ResultLevelType level = entry.has("level") ? ResultLevelType.valueOf(entry.get("level").asText())
                            : baseType.getResultLevelType();
                    // A "camelCaseName" in the entry wins over the derived one. toCamelCase is
                    // still evaluated for every entry, as the default argument.
                    builder.put(name, new ResultType(name, entry.path("camelCaseName").asText(toCamelCase(name)), baseType, level,
                            BenchmarkTestFamily.valueOf(entry.path("family").asText("UNKNOWN")),
                            Preset.valueOf(entry.path("preset").asText("UNKNOWN")),
                            entry.path("priority").asInt(0)));
                }
                return builder.build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static String toCamelCase(String javaConstantName) {
            // Splitting on each underscore leaves empty words for doubled, leading or trailing
            // underscores, and the filter drops them, so "_A__B" gives "AB".
            return Arrays.stream(javaConstantName.toLowerCase(Locale.ROOT).split("_"))
                    .filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                    .collect(Collectors.joining());
        }
    }
}
