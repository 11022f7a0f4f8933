/*
 * Carries five text fields of a short ARM system summary. The no-argument constructor and setters
 * serve bean-style deserialization, and the full constructor builds it directly.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * The short summary the system information scanner gives on ARM machines. It is read from the
 * scanner's JSON (content of ArmSystemInfoHolder) and from the Mini_System_Info XML.
 */
public class ArmSystemInfo {

    private String os;
    private String cpuVendor;
    private String cpuName;
    private String gpuName;
    // Plain integer number of megabytes as text
    private String memory;

    // JSON deserialization
    public ArmSystemInfo() {
    }

    /**
     * Stores each argument as given, nulls included; nothing is validated or converted.
     */
    public ArmSystemInfo(String os, String cpuVendor, String cpuName, String gpuName, String memory) {
        this.os = os;
        this.cpuVendor = cpuVendor;
        this.cpuName = cpuName;
        this.gpuName = gpuName;
        this.memory = memory;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getCpuVendor() {
        return cpuVendor;
    }

    public void setCpuVendor(String cpuVendor) {
        this.cpuVendor = cpuVendor;
    }

    public String getCpuName() {
        return cpuName;
    }

    public void setCpuName(String cpuName) {
        this.cpuName = cpuName;
    }

    public String getGpuName() {
        return gpuName;
    }

    public void setGpuName(String gpuName) {
        this.gpuName = gpuName;
    }

    /**
     * Returned as text, so callers that need a number must parse it themselves, and get null when
     * it was never set.
     */
    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }
}
