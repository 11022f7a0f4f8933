/*
 * Holds the single export configuration; the private constructor makes ALL_TESTS_XML_DEFAULTS the
 * only instance, and it carries no fields.
 */
package com.nornetec.arielle.benchmarkresult.impl;

/**
 * What an export holds. The one configuration there is: every test of each result with its
 * scores, and the whole run state.
 */
public final class BenchmarkResultConfig {
    public static final BenchmarkResultConfig ALL_TESTS_XML_DEFAULTS = new BenchmarkResultConfig();

    private BenchmarkResultConfig() {
    }
}
