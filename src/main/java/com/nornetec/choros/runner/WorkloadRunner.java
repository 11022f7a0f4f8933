/*
 * Contract for starting a workload run: implementations report the outcome by calling
 * CompletedEvent.onEvent. SKIP_WORKLOAD_RUNNER runs nothing and reports RUN_API_NOT_SUPPORTED
 * straight away.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.Workload;

import java.io.IOException;

public interface WorkloadRunner {

  public static final WorkloadRunner SKIP_WORKLOAD_RUNNER = new WorkloadRunner() {

    @Override
    public void startProcess(Workload settings, CompletedEvent completed) throws IOException {
      completed.onEvent(WorkloadRunResult.RUN_API_NOT_SUPPORTED);
    }
  };

  public void startProcess(Workload settings, CompletedEvent completed) throws IOException;

  public interface CompletedEvent {

    public void onEvent(WorkloadRunResult workloadRunResult);
  }
}
