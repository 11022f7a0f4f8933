/*
 * The three severities a benchmark problem can have: ERROR, WARNING or AFFECTED.
 */
package com.nornetec.choros.model.state;

/**
 * A test is runnable only when all its problems are of AFFECTED severity.
 */
public enum BenchmarkProblemSeverity {
    ERROR,
    WARNING,
    AFFECTED
}
