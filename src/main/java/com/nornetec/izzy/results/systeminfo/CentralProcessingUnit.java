/*
 * Mutable record for one processor package. It is filled through setters and the add methods, then
 * read through getters. Scalar fields keep Java defaults (null, 0, false) until they are set, so a
 * value that was never reported reads as 0 or null. The three collections are immutable and are
 * replaced whole on each add, so a collection returned earlier by a getter keeps its old contents.
 */
package com.nornetec.izzy.results.systeminfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * One processor package as the system information scanner describes it. Frequencies are in MHz.
 */
public class CentralProcessingUnit {

    private String name;
    private String processorCodeName;
    private String processorPackage;
    /**
     * The stock and maximum clocks in MHz. Each reads 0 until its setter is called.
     */
    private int stockFrequencyMhz;
    private int maxFrequencyMhz;
    private String modelIdentifier;
    private String voltageId;
    private int manufacturingProcessNm;
    /**
     * coreCount and threadCount are set separately from the cores list, so nothing keeps them
     * equal to getCores().size() or to the thread counts of the cores.
     */
    private int coreCount;
    private int threadCount;
    /**
     * The code keeps no link between a capable flag and its enabled flag. Each flag holds exactly
     * what its own setter was given.
     */
    private boolean hyperThreadingCapable;
    private boolean hyperThreadingEnabled;
    private boolean virtualTechnologyCapable;
    private boolean virtualTechnologyEnabled;
    // A set, so a set named twice (or several unknown names) is listed once
    private ImmutableSet<InstructionSet> instructionSets = ImmutableSet.of();
    private ImmutableList<Cache> caches = ImmutableList.of();
    private ImmutableList<CpuCore> cores = ImmutableList.of();

    public void addInstructionSet(InstructionSet instructionSet) {
        // Rebuilds the set with the new entry added last. ImmutableSet keeps first-insertion order
        // and drops duplicates, so adding SSE twice leaves one SSE in its first position. A null
        // argument makes the Guava builder throw NullPointerException, and the field keeps its old
        // set.
        instructionSets = ImmutableSet.<InstructionSet>builder().addAll(instructionSets).add(instructionSet).build();
    }

    public void addCache(Cache cache) {
        // Appends in call order and keeps duplicates, so getCaches lists caches in the order they
        // were added. Each call builds a new list, so a list already returned by getCaches is not
        // changed.
        caches = ImmutableList.<Cache>builder().addAll(caches).add(cache).build();
    }

    public void addCore(CpuCore core) {
        // Uses the same copy-and-append scheme as addCache. A core's index in getCores is its
        // position in the order of addCore calls.
        cores = ImmutableList.<CpuCore>builder().addAll(cores).add(core).build();
    }

    public ImmutableSet<InstructionSet> getInstructionSets() {
        return instructionSets;
    }

    public ImmutableList<Cache> getCaches() {
        return caches;
    }

    public ImmutableList<CpuCore> getCores() {
        return cores;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcessorCodeName() {
        return processorCodeName;
    }

    public void setProcessorCodeName(String processorCodeName) {
        this.processorCodeName = processorCodeName;
    }

    public String getProcessorPackage() {
        return processorPackage;
    }

    public void setProcessorPackage(String processorPackage) {
        this.processorPackage = processorPackage;
    }

    public int getStockFrequencyMhz() {
        return stockFrequencyMhz;
    }

    public void setStockFrequencyMhz(int stockFrequencyMhz) {
        this.stockFrequencyMhz = stockFrequencyMhz;
    }

    public int getMaxFrequencyMhz() {
        return maxFrequencyMhz;
    }

    public void setMaxFrequencyMhz(int maxFrequencyMhz) {
        this.maxFrequencyMhz = maxFrequencyMhz;
    }

    public String getModelIdentifier() {
        return modelIdentifier;
    }

    public void setModelIdentifier(String modelIdentifier) {
        this.modelIdentifier = modelIdentifier;
    }

    public String getVoltageId() {
        return voltageId;
    }

    public void setVoltageId(String voltageId) {
        this.voltageId = voltageId;
    }

    public int getManufacturingProcessNm() {
        return manufacturingProcessNm;
    }

    public void setManufacturingProcessNm(int manufacturingProcessNm) {
        this.manufacturingProcessNm = manufacturingProcessNm;
    }

    public int getCoreCount() {
        return coreCount;
    }

    public void setCoreCount(int coreCount) {
        this.coreCount = coreCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isHyperThreadingCapable() {
        return hyperThreadingCapable;
    }

    public void setHyperThreadingCapable(boolean hyperThreadingCapable) {
        this.hyperThreadingCapable = hyperThreadingCapable;
    }

    public boolean isHyperThreadingEnabled() {
        return hyperThreadingEnabled;
    }

    public void setHyperThreadingEnabled(boolean hyperThreadingEnabled) {
        this.hyperThreadingEnabled = hyperThreadingEnabled;
    }

    public boolean isVirtualTechnologyCapable() {
        return virtualTechnologyCapable;
    }

    public void setVirtualTechnologyCapable(boolean virtualTechnologyCapable) {
        this.virtualTechnologyCapable = virtualTechnologyCapable;
    }

    public boolean isVirtualTechnologyEnabled() {
        return virtualTechnologyEnabled;
    }

    public void setVirtualTechnologyEnabled(boolean virtualTechnologyEnabled) {
        this.virtualTechnologyEnabled = virtualTechnologyEnabled;
    }
}
