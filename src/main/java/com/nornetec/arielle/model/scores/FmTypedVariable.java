/*
 * Ties a read or calculated value to its result type. ScoreEvaluator creates one for each OK
 * result item and for each formula whose name is a result type's constant name.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableSet;

/**
 * A variable of a known result type.
 */
public class FmTypedVariable extends FmVariable {
    private final ResultType type;

    public FmTypedVariable(Double number, ResultType type) {
        // Unboxes the number and records no dependencies.
        this(number, type, ImmutableSet.of());
    }

    FmTypedVariable(double number, ResultType type, ImmutableSet<FmVariable> dependencies) {
        super(number, dependencies);
        this.type = type;
    }

    public Double getNumber() {
        return doubleValue();
    }

    public ResultType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "=" + doubleValue();
    }
}
