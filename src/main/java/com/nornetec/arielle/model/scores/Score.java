/*
 * Pairs a result type with a double value; the base type and the UI unit are read from the result
 * type on each call.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;

/**
 * A score value of a result type.
 */
public class Score {
    private final ResultType scoreKey;
    private final double value;

    public Score(ResultType scoreKey, double value) {
        this.scoreKey = scoreKey;
        this.value = value;
    }

    public ResultType getScoreKey() {
        return scoreKey;
    }

    public ResultBaseType getScoreType() {
        return scoreKey.getResultBaseType();
    }

    public double getValue() {
        return value;
    }

    /**
     * The value rounded to the nearest integer.
     */
    public int getIntValue() {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(value);
    }

    public String getUnitForUi() {
        return scoreKey.getResultBaseType().getUnitForUi();
    }

    @Override
    public String toString() {
        return scoreKey + "=" + value;
    }
}
