/*
 * Mutable record of system memory, filled by setters and addMemoryDevice and read through getters.
 * Scalar fields hold Java defaults (0, 0.0, null) until they are set. The module list is immutable
 * and replaced on each add. No setter checks its value against the list, so totalSizeMb and
 * slotsInUse may disagree with the modules actually added.
 */
package com.nornetec.izzy.results.systeminfo;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.si.MemoryType;

/**
 * System memory: total size in MB, type, slots, timings and the installed modules.
 */
public class Memory {

    private int totalSizeMb;
    /**
     * Null until setType is called.
     */
    private MemoryType type;
    private int slotCount;
    private int slotsInUse;
    private int slotMap;
    private int moduleMaxSize;
    private int clockFrequencyMhz;
    /**
     * A float, unlike the other timings, so a fractional latency such as 15.5 can be held.
     */
    private float casLatency;
    /**
     * This and the timings below are plain ints stored as given, and each reads 0 until it is set.
     */
    private int rasToCasDelay;
    private int rasPrecharge;
    private int tras;
    private int trc;
    private int commandRate;
    private ImmutableList<MemoryDevice> memoryDevices = ImmutableList.of();

    public void addMemoryDevice(MemoryDevice memoryDevice) {
        // Copies the current list and appends the new module, so getMemoryDevices keeps add order
        // and keeps duplicates. A list returned earlier is not changed by later adds. A null
        // module makes the Guava builder throw NullPointerException.
        memoryDevices = ImmutableList.<MemoryDevice>builder().addAll(memoryDevices).add(memoryDevice).build();
    }

    public ImmutableList<MemoryDevice> getMemoryDevices() {
        return memoryDevices;
    }

    public int getTotalSizeMb() {
        return totalSizeMb;
    }

    public void setTotalSizeMb(int totalSizeMb) {
        this.totalSizeMb = totalSizeMb;
    }

    public MemoryType getType() {
        return type;
    }

    public void setType(MemoryType type) {
        this.type = type;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    public int getSlotsInUse() {
        return slotsInUse;
    }

    public void setSlotsInUse(int slotsInUse) {
        this.slotsInUse = slotsInUse;
    }

    public int getSlotMap() {
        return slotMap;
    }

    public void setSlotMap(int slotMap) {
        this.slotMap = slotMap;
    }

    public int getModuleMaxSize() {
        return moduleMaxSize;
    }

    public void setModuleMaxSize(int moduleMaxSize) {
        this.moduleMaxSize = moduleMaxSize;
    }

    public int getClockFrequencyMhz() {
        return clockFrequencyMhz;
    }

    public void setClockFrequencyMhz(int clockFrequencyMhz) {
        this.clockFrequencyMhz = clockFrequencyMhz;
    }

    public float getCasLatency() {
        return casLatency;
    }

    public void setCasLatency(float casLatency) {
        this.casLatency = casLatency;
    }

    public int getRasToCasDelay() {
        return rasToCasDelay;
    }

    public void setRasToCasDelay(int rasToCasDelay) {
        this.rasToCasDelay = rasToCasDelay;
    }

    public int getRasPrecharge() {
        return rasPrecharge;
    }

    public void setRasPrecharge(int rasPrecharge) {
        this.rasPrecharge = rasPrecharge;
    }

    public int getTras() {
        return tras;
    }

    public void setTras(int tras) {
        this.tras = tras;
    }

    public int getTrc() {
        return trc;
    }

    public void setTrc(int trc) {
        this.trc = trc;
    }

    public int getCommandRate() {
        return commandRate;
    }

    public void setCommandRate(int commandRate) {
        this.commandRate = commandRate;
    }
}
