/*
 * Drives series classification, units and the series UiDataBuilder picks; derived fps series names
 * contain these constant names.
 */
package com.nornetec.arielle.monitoring;

/**
 * What a monitoring series measures.
 */
public enum VariableType {
    UNKNOWN,
    EVENTS,
    FRAMES_PER_SECOND,
    FRAMES_PER_SECOND_AVG_PER_LOOP,
    CPU_FREQUENCY,
    CPU_LOAD,
    CPU_TEMPERATURE,
    GPU_LOAD,
    GPU_MEMORY_CLOCK,
    GPU_SHADER_FREQUENCY,
    GPU_TEMPERATURE,
    BATTERY_LEVEL,
    BATTERY_TEMPERATURE,
    DISPLAY_BRIGHTNESS
}
