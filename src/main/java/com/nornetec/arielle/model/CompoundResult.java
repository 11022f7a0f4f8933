/*
 * Immutable holder that wraps one Score and returns it unchanged through getAsScore.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.scores.Score;

/**
 * The single score a workload stands for: its latest OK primary result.
 */
public class CompoundResult {
    private final Score score;

    public CompoundResult(Score score) {
        this.score = score;
    }

    public Score getAsScore() {
        return score;
    }
}
