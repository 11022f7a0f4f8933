/*
 * Describes one result type by its names, base type, level, test family, preset and sort priority,
 * all fixed at construction. JSON carries only the Java constant name: getJavaConstantName writes
 * it and fromJavaConstantName reads it back through TestDb's lookup, so a deserialized value is
 * the instance TestDb holds rather than a new one.
 */
package com.nornetec.arielle.model.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.nornetec.arielle.model.testdb.TestDb;

/**
 * One kind of result: a workload's part result, a per-pass score or a run-level score. TestDb keeps
 * a single instance per name, so instances are compared by identity. A result type whose preset is
 * UNKNOWN belongs to every preset of its family.
 */
public final class ResultType {
    private final String javaConstantName;
    private final String camelCaseName;
    private final ResultBaseType resultBaseType;
    private final ResultLevelType resultLevelType;
    private final BenchmarkTestFamily benchmarkTestFamily;
    private final Preset preset;
    private final int orderingPriority;

    /**
     * The level is passed separately from the base type, whose own level is not consulted here.
     */
    public ResultType(String javaConstantName, String camelCaseName, ResultBaseType resultBaseType,
                      ResultLevelType resultLevelType, BenchmarkTestFamily benchmarkTestFamily, Preset preset,
                      int orderingPriority) {
        this.javaConstantName = javaConstantName;
        this.camelCaseName = camelCaseName;
        this.resultBaseType = resultBaseType;
        this.resultLevelType = resultLevelType;
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.preset = preset;
        this.orderingPriority = orderingPriority;
    }

    /**
     * The canonical instance for a name read from JSON; null for unknown names.
     */
    @JsonCreator
    public static ResultType fromJavaConstantName(String javaConstantName) {
        // Because lookup is by name, each constant name must stay unique and stable for stored
        // JSON to read back to the same instance.
        return TestDb.findResultTypeByJavaConstantName(javaConstantName);
    }

    @JsonValue
    public String getJavaConstantName() {
        return javaConstantName;
    }

    public String getCamelCaseName() {
        return camelCaseName;
    }

    public ResultBaseType getResultBaseType() {
        return resultBaseType;
    }

    public ResultLevelType getResultLevelType() {
        return resultLevelType;
    }

    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return benchmarkTestFamily;
    }

    public Preset getPreset() {
        return preset;
    }

    /**
     * Lower values are listed first.
     */
    public int getOrderingPriority() {
        return orderingPriority;
    }

    @Override
    public String toString() {
        // Same text as the JSON value, so logs show exactly the name TestDb looks up.
        return javaConstantName;
    }
}
