/*
 * Enumerates the phases a benchmark run moves through, from IDLE past workload start, result or
 * error and pass completion to BENCHMARK_COMPLETED; the constants carry no data.
 */
package com.nornetec.arielle.model;

/**
 * States of the benchmark run state machine, one per BenchmarkStateHandler callback plus the idle
 * state before a run starts.
 */
public enum BmRunExecutionFsmState {
    IDLE,
    WAIT_BENCHMARK_PRECONDITIONS,
    INSTALL_DLC,
    INITIALIZE_BENCHMARK,
    BEFORE_FIRST_WORKLOAD,
    WILL_RUN_NEXT_WORKLOAD,
    WAIT_PROGRESS_SCREEN,
    WAIT_PREVIOUS_WORKLOAD_CLEANUP,
    START_WORKLOAD,
    WORKLOAD_STARTED,
    WAIT_SERVICES_AFTER_WORKLOAD,
    WORKLOAD_RESULT_AVAILABLE,
    WORKLOAD_ERROR,
    PASS_COMPLETED,
    FINALIZE_BENCHMARK_RESULT,
    BENCHMARK_COMPLETED
}
