/*
 * Collects peak clock readings. GPU core and memory clocks are kept in two maps keyed by GPU
 * number, and CPU clocks in a list in add order. Adding a GPU clock for a number already present
 * replaces the earlier value. Adding a CPU clock always appends, so repeated values are kept.
 */
package com.nornetec.izzy.results.systeminfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Peak clocks taken from monitoring data: GPU core and memory clocks by GPU number, and one CPU
 * clock per monitored series. An unknown GPU number reads as 0.
 */
public class ClockData {

    private final Map<Integer, Integer> gpuCoreClocks = new HashMap<>();
    private final Map<Integer, Integer> gpuMemoryClocks = new HashMap<>();
    private final List<Integer> cpuClocks = new ArrayList<>();

    public void addGpuCoreClock(int gpuNum, int mhz) {
        gpuCoreClocks.put(gpuNum, mhz);
    }

    public void addGpuMemoryClock(int gpuNum, int mhz) {
        gpuMemoryClocks.put(gpuNum, mhz);
    }

    public void addCpuClock(int mhz) {
        cpuClocks.add(mhz);
    }

    public Collection<Integer> getCpuClocks() {
        // Returns the live list, not a copy. Later addCpuClock calls show through it, and a caller
        // can also modify it.
        return cpuClocks;
    }

    public int getGpuCoreClock(int gpuNum) {
        return gpuCoreClocks.getOrDefault(gpuNum, 0);
    }

    public int getGpuMemoryClock(int gpuNum) {
        return gpuMemoryClocks.getOrDefault(gpuNum, 0);
    }
}
