package com.nornetec.choros.runner;

/**
 * The runner of a run context (BenchmarkRunConfiguration). Not a component: it needs the run's
 * BenchmarkRunState bean, which only a run context has.
 */
public class BaseBenchmarkRunner extends AbstractBenchmarkRunner {
}
