/*
 * Callbacks for the states of a benchmark run. The handler is given the run's state machine, which
 * is built over `BmRunExecutionFsmState` states and `BenchmarkFsmFactory.BenchmarkTrigger`
 * triggers, and then receives one call per step, from benchmark preconditions through each
 * workload to completion.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.github.oxo42.stateless4j.StateMachine;

public interface BenchmarkStateHandler {

  /**
   * Must be set before the state callbacks need the machine.
   */
  void setStateMachine(StateMachine<BmRunExecutionFsmState, BenchmarkFsmFactory.BenchmarkTrigger> stateMachine);

  void beforeFirstWorkload();

  void willRunNextWorkload();

  void waitProgressScreen();

  void waitPreviousWorkloadCleanup();

  void startWorkload();

  void waitServicesAfterWorkload();

  void workloadStarted();

  void workloadResultAvailable();

  void passCompleted();

  void finalizeBenchmarkResult();

  void benchmarkCompleted();

  void waitBenchmarkPreconditions();

  void initializeBenchmark();

  void workloadError();

  void installDlc();
}
