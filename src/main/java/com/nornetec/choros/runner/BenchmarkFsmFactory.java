/*
 * Wires each BmRunExecutionFsmState to a BenchmarkStateHandler step through stateless4j onEntry
 * actions, and permits only the listed triggers in each state. Every call to create builds a fresh
 * config and machine, gives the machine to the handler with setStateMachine, and returns it in
 * IDLE. Nothing runs until START_BENCHMARK is fired, through BenchmarkRunner.startBenchmark; from
 * then on, the trigger each step fires carries the run into its next state's step.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;

import static com.nornetec.arielle.model.BmRunExecutionFsmState.*;
import static com.nornetec.choros.runner.BenchmarkFsmFactory.BenchmarkTrigger.*;

/**
 * Builds the state machine of a benchmark run. Entering a state calls the handler's step of the
 * same name, and each step fires the trigger that leads on:
 * <pre>
 * IDLE -START_BENCHMARK-> WAIT_BENCHMARK_PRECONDITIONS -PRECONDITIONS_COMPLETED-> INSTALL_DLC
 *   -NOTHING_TO_INSTALL-> INITIALIZE_BENCHMARK -INITIALIZE_COMPLETED-> BEFORE_FIRST_WORKLOAD
 *   -RUN_NEXT_WORKLOAD-> WILL_RUN_NEXT_WORKLOAD -SHOW_PROGRESS_SCREEN-> WAIT_PROGRESS_SCREEN
 *   -WAIT_CLEAN_UP-> WAIT_PREVIOUS_WORKLOAD_CLEANUP -START_WORKLOAD-> START_WORKLOAD
 *   -WORKLOAD_COMPLETED-> WAIT_SERVICES_AFTER_WORKLOAD -SERVICES_COMPLETED-> WORKLOAD_RESULT_AVAILABLE
 *   -RUN_NEXT_WORKLOAD-> WILL_RUN_NEXT_WORKLOAD (the next workload)
 * WAIT_PREVIOUS_WORKLOAD_CLEANUP or WORKLOAD_RESULT_AVAILABLE -PASS_COMPLETED-> PASS_COMPLETED
 *   -PASS_COMPLETED-> FINALIZE_BENCHMARK_RESULT -BENCHMARK_COMPLETED-> BENCHMARK_COMPLETED
 * WORKLOAD_RESULT_AVAILABLE -ERROR_RECORDED-> WORKLOAD_ERROR -ERROR_RECORDED-> FINALIZE_BENCHMARK_RESULT
 * WORKLOAD_RESULT_AVAILABLE -USER_CANCEL-> FINALIZE_BENCHMARK_RESULT
 * </pre>
 */
public class BenchmarkFsmFactory {

    /**
     * Triggers of the run. START_WORKLOAD and PASS_COMPLETED share names with states, and both
     * enums are statically imported, so create writes those names with their enum to avoid
     * ambiguity.
     */
    public enum BenchmarkTrigger {
        START_BENCHMARK,
        PRECONDITIONS_COMPLETED,
        NOTHING_TO_INSTALL,
        INITIALIZE_COMPLETED,
        RUN_NEXT_WORKLOAD,
        SHOW_PROGRESS_SCREEN,
        WAIT_CLEAN_UP,
        START_WORKLOAD,
        WORKLOAD_COMPLETED,
        SERVICES_COMPLETED,
        PASS_COMPLETED,
        USER_CANCEL,
        ERROR_RECORDED,
        BENCHMARK_COMPLETED
    }

    /**
     * A machine in IDLE that drives the handler, and is handed to it.
     */
    public static StateMachine<BmRunExecutionFsmState, BenchmarkTrigger> create(BenchmarkStateHandler handler) {
        StateMachineConfig<BmRunExecutionFsmState, BenchmarkTrigger> config = new StateMachineConfig<>();
        // IDLE has no entry action. The machine is constructed in this state, so no handler step
        // runs before START_BENCHMARK.
        config.configure(IDLE)
                .permit(START_BENCHMARK, WAIT_BENCHMARK_PRECONDITIONS);
        config.configure(WAIT_BENCHMARK_PRECONDITIONS)
                .onEntry(handler::waitBenchmarkPreconditions)
                .permit(PRECONDITIONS_COMPLETED, INSTALL_DLC);
        // INSTALL_DLC has a single exit, so the run goes on only once the handler fires
        // NOTHING_TO_INSTALL.
        config.configure(INSTALL_DLC)
                .onEntry(handler::installDlc)
                .permit(NOTHING_TO_INSTALL, INITIALIZE_BENCHMARK);
        config.configure(INITIALIZE_BENCHMARK)
                .onEntry(handler::initializeBenchmark)
                .permit(INITIALIZE_COMPLETED, BEFORE_FIRST_WORKLOAD);
        config.configure(BEFORE_FIRST_WORKLOAD)
                .onEntry(handler::beforeFirstWorkload)
                .permit(RUN_NEXT_WORKLOAD, WILL_RUN_NEXT_WORKLOAD);
        // Entered from both BEFORE_FIRST_WORKLOAD and WORKLOAD_RESULT_AVAILABLE, so this step runs
        // once per workload.
        config.configure(WILL_RUN_NEXT_WORKLOAD)
                .onEntry(handler::willRunNextWorkload)
                .permit(SHOW_PROGRESS_SCREEN, WAIT_PROGRESS_SCREEN);
        config.configure(WAIT_PROGRESS_SCREEN)
                .onEntry(handler::waitProgressScreen)
                .permit(WAIT_CLEAN_UP, WAIT_PREVIOUS_WORKLOAD_CLEANUP);
        // Two exits, and the handler's step decides which one to fire. PASS_COMPLETED leads to the
        // end of the pass without starting a workload.
        config.configure(WAIT_PREVIOUS_WORKLOAD_CLEANUP)
                .onEntry(handler::waitPreviousWorkloadCleanup)
                .permit(BenchmarkTrigger.START_WORKLOAD, BmRunExecutionFsmState.START_WORKLOAD)
                .permit(BenchmarkTrigger.PASS_COMPLETED, BmRunExecutionFsmState.PASS_COMPLETED);
        config.configure(BmRunExecutionFsmState.START_WORKLOAD)
                .onEntry(handler::startWorkload)
                .permit(WORKLOAD_COMPLETED, WAIT_SERVICES_AFTER_WORKLOAD);
        config.configure(WAIT_SERVICES_AFTER_WORKLOAD)
                .onEntry(handler::waitServicesAfterWorkload)
                .permit(SERVICES_COMPLETED, WORKLOAD_RESULT_AVAILABLE);
        // Four exits, chosen by the handler. USER_CANCEL is permitted only in this state; firing
        // it in any other state is unhandled, and by default stateless4j throws
        // IllegalStateException.
        config.configure(WORKLOAD_RESULT_AVAILABLE)
                .onEntry(handler::workloadResultAvailable)
                .permit(RUN_NEXT_WORKLOAD, WILL_RUN_NEXT_WORKLOAD)
                .permit(BenchmarkTrigger.PASS_COMPLETED, BmRunExecutionFsmState.PASS_COMPLETED)
                .permit(ERROR_RECORDED, WORKLOAD_ERROR)
                .permit(USER_CANCEL, FINALIZE_BENCHMARK_RESULT);
        // ERROR_RECORDED is fired twice: once to enter WORKLOAD_ERROR, and again from its step to
        // reach finalization.
        config.configure(WORKLOAD_ERROR)
                .onEntry(handler::workloadError)
                .permit(ERROR_RECORDED, FINALIZE_BENCHMARK_RESULT);
        // The same PASS_COMPLETED trigger both enters this state and leaves it.
        config.configure(BmRunExecutionFsmState.PASS_COMPLETED)
                .onEntry(handler::passCompleted)
                .permit(BenchmarkTrigger.PASS_COMPLETED, FINALIZE_BENCHMARK_RESULT);
        config.configure(FINALIZE_BENCHMARK_RESULT)
                .onEntry(handler::finalizeBenchmarkResult)
                .permit(BenchmarkTrigger.BENCHMARK_COMPLETED, BmRunExecutionFsmState.BENCHMARK_COMPLETED);
        // Terminal state with no permits, so any trigger fired after the run completes is
        // unhandled.
        config.configure(BmRunExecutionFsmState.BENCHMARK_COMPLETED)
                .onEntry(handler::benchmarkCompleted);

        // Built after every state is configured. The handler receives the machine before it is
        // returned, so its steps can fire triggers on it.
        StateMachine<BmRunExecutionFsmState, BenchmarkTrigger> machine = new StateMachine<>(IDLE, config);
        handler.setStateMachine(machine);
        return machine;
    }
}
