/*
 * Holds the two formula maps of one test exactly as given, with no checks. ImmutableMap keeps
 * insertion order, and the maps carry their evaluation order in that order.
 */
package com.nornetec.arielle.productdb;

import com.google.common.collect.ImmutableMap;

/**
 * The score formulas of one test: each maps the name it defines to its expression, in evaluation
 * order. Pass formulas are evaluated once per pass over that pass's workload results, whole-run
 * formulas once over the pass values.
 */
public class ScoreFormulas {
    private final ImmutableMap<String, String> passFormulas;
    private final ImmutableMap<String, String> wholeRunFormulas;

    public ScoreFormulas(ImmutableMap<String, String> passFormulas, ImmutableMap<String, String> wholeRunFormulas) {
        this.passFormulas = passFormulas;
        this.wholeRunFormulas = wholeRunFormulas;
    }

    public ImmutableMap<String, String> getPassFormula() {
        return passFormulas;
    }

    public ImmutableMap<String, String> getWholeRunFormulas() {
        return wholeRunFormulas;
    }
}
