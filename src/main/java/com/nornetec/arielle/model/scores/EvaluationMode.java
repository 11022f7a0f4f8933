/*
 * ScoreEvaluator.run checks this mode after evaluating each formula.
 */
package com.nornetec.arielle.model.scores;

/**
 * STRICT: a formula with a missing input, or whose value is not a finite number, gives no variable.
 */
public enum EvaluationMode {
    STRICT
}
