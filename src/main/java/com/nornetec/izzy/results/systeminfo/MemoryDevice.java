/*
 * Immutable record of one installed memory module, collected through Memory.addMemoryDevice. Every
 * value is stored exactly as given with no checks, so string fields may be null and numbers may be
 * 0.
 */
package com.nornetec.izzy.results.systeminfo;

import com.nornetec.arielle.model.si.MemoryType;

/**
 * One memory module: its size in MB and what its SPD data says.
 */
public class MemoryDevice {

    private final int sizeMb;
    private final String manufacturer;
    /**
     * The numeric maximum is kept apart from the marketingFrequency text, and nothing makes the
     * two agree.
     */
    private final int maxFrequency;
    private final String marketingFrequency;
    private final int maxTransferRate;
    /**
     * The module's own type, held separately from Memory.getType, so a module's value can differ
     * from the system-wide one.
     */
    private final MemoryType type;
    private final String moduleSpecification;

    public MemoryDevice(int sizeMb, String manufacturer, int maxFrequency, String marketingFrequency,
                        int maxTransferRate, MemoryType type, String moduleSpecification) {
        this.sizeMb = sizeMb;
        this.manufacturer = manufacturer;
        this.maxFrequency = maxFrequency;
        this.marketingFrequency = marketingFrequency;
        this.maxTransferRate = maxTransferRate;
        this.type = type;
        this.moduleSpecification = moduleSpecification;
    }

    public int getSizeMb() {
        return sizeMb;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getMaxFrequency() {
        return maxFrequency;
    }

    public String getMarketingFrequency() {
        return marketingFrequency;
    }

    public int getMaxTransferRate() {
        return maxTransferRate;
    }

    public MemoryType getType() {
        return type;
    }

    public String getModuleSpecification() {
        return moduleSpecification;
    }
}
