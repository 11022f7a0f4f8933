/*
 * Created only within the score package: for formula names that are not result type names, and for
 * monitoring samples, which carry the series' uncleaned name.
 */
package com.nornetec.arielle.model.scores;

import com.google.common.collect.ImmutableSet;

/**
 * An intermediate variable of a formula set, known by its name only.
 */
public class FmUntypedVariable extends FmVariable {
    private final String name;

    FmUntypedVariable(String name, double value, ImmutableSet<FmVariable> dependencies) {
        super(value, dependencies);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "=" + doubleValue();
    }
}
