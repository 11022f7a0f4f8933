/*
 * Immutable record of a GPU's memory. The two-argument constructor passes 0 for available video
 * memory, so 0 from getAvailableVideoMemory means the value was never given.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * A GPU's dedicated memory in MB, its type, and the available video memory the scanner reports
 * (0 when unknown).
 */
public class GpuMemory {

    private final int memoryAmountMb;
    private final String memoryType;
    /**
     * No unit is attached to this value, unlike memoryAmountMb. It is stored exactly as passed.
     */
    private final int availableVideoMemory;

    public GpuMemory(int memoryAmountMb, String memoryType) {
        this(memoryAmountMb, memoryType, 0);
    }

    public GpuMemory(int memoryAmountMb, String memoryType, int availableVideoMemory) {
        this.memoryAmountMb = memoryAmountMb;
        this.memoryType = memoryType;
        this.availableVideoMemory = availableVideoMemory;
    }

    public int getMemoryAmountMb() {
        return memoryAmountMb;
    }

    public String getMemoryType() {
        return memoryType;
    }

    public int getAvailableVideoMemory() {
        return availableVideoMemory;
    }
}
