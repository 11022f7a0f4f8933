/*
 * Base of typed and untyped evaluated variables. Each holds its value and the set of variables its
 * formula read, so following getAllDependencies walks back to the workload results and monitoring
 * samples.
 */
package com.nornetec.arielle.model.scores;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;

/**
 * A value calculated (or read from the results) by a score evaluation, with the variables its
 * formula used directly. Each evaluated variable is its own instance; equality is identity.
 */
public abstract class FmVariable {
    private final double value;
    private final ImmutableSet<FmVariable> dependencies;

    FmVariable(double value, ImmutableSet<FmVariable> dependencies) {
        this.value = value;
        this.dependencies = dependencies;
    }

    public double doubleValue() {
        return value;
    }

    /**
     * The direct inputs of the variable's formula; empty for a workload result.
     */
    @JsonIgnore
    public ImmutableSet<FmVariable> getAllDependencies() {
        // The JsonIgnore on this getter keeps the dependency graph out of Jackson output.
        return dependencies;
    }
}
