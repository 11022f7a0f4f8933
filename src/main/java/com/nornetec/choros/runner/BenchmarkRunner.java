package com.nornetec.choros.runner;

import com.nornetec.choros.util.BenchmarkRunUtil;

/**
 * Runs one benchmark: the steps of the run state machine, and its start.
 */
public interface BenchmarkRunner extends BenchmarkStateHandler {

    /**
     * Fires the machine's first trigger. The machine must be set before.
     */
    void startBenchmark(boolean useHardwareMonitoring, BenchmarkRunUtil.BenchmarkRunProgress broadcastProgress);
}
