package com.nornetec.arielle.productdb;

import com.google.common.collect.ImmutableMap;

/**
 * The score formulas of one test: each maps the name it defines to its expression, in evaluation
 * order. Pass formulas are evaluated once per pass over that pass's workload results, whole-run
 * formulas once over the pass values.
 */
public class ScoreFormulas {
    private final ImmutableMap<String, String> passFormula;
    private final ImmutableMap<String, String> wholeRunFormulas;

    public ScoreFormulas(ImmutableMap<String, String> passFormula, ImmutableMap<String, String> wholeRunFormulas) {
        this.passFormula = passFormula;
        this.wholeRunFormulas = wholeRunFormulas;
    }

    public ImmutableMap<String, String> getPassFormula() {
        return passFormula;
    }

    public ImmutableMap<String, String> getWholeRunFormulas() {
        return wholeRunFormulas;
    }
}
