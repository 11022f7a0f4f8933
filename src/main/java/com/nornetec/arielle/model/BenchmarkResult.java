/*
 * Immutable value holding one calculated score with its result type and the pass it belongs to.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

/**
 * A calculated score of a run: per pass (pass index 0, 1, ...) or for the whole run (pass index
 * -1).
 */
public class BenchmarkResult {
    private final ResultType resultType;
    private final int passIndex;
    private final double value;

    public BenchmarkResult(ResultType resultType, int passIndex, double value) {
        this.resultType = resultType;
        this.passIndex = passIndex;
        this.value = value;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public int getPassIndex() {
        return passIndex;
    }

    public double getValue() {
        return value;
    }

    /**
     * The value rounded to the nearest integer.
     */
    public int getIntValue() {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; the long result is then
        // narrowed to int.
        return (int) Math.round(value);
    }
}
