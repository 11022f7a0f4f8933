/*
 * Immutable per-core record that CentralProcessingUnit gathers through addCore. The clock is a
 * ClockFrequency reference holding current and stock MHz.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * One CPU core with its thread count and clock. The third constructor value (the parser passes
 * the thread count again) is not kept.
 */
public class CpuCore {

    private final int threadCount;
    /**
     * May be null, because the constructor does not check it.
     */
    private final ClockFrequency frequency;

    public CpuCore(int threadCount, ClockFrequency frequency, float threads) {
        this.threadCount = threadCount;
        this.frequency = frequency;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public ClockFrequency getFrequency() {
        return frequency;
    }
}
