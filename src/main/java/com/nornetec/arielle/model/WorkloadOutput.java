/*
 * Holds an output item type and its text value, both fixed in the constructor and read through
 * getters; neither is checked, so either may be null.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.OutputItemType;

/**
 * A fact a workload reported besides its results, such as the CPU instruction set it used.
 */
public class WorkloadOutput {
    private final OutputItemType type;
    private final String value;

    public WorkloadOutput(OutputItemType type, String value) {
        this.type = type;
        this.value = value;
    }

    public OutputItemType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
