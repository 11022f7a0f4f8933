/*
 * Immutable bundle of a GPU's clocks, each a ClockFrequency with current and stock MHz. The
 * three-argument constructor passes null for boost, so getBoost can return null and callers must
 * check it. Core, memory and shader are stored as given, without checks.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * A GPU's core, memory, shader and boost clocks. Boost is null when not known.
 */
public class GpuClockFrequency {

    private final ClockFrequency core;
    private final ClockFrequency memory;
    private final ClockFrequency shader;
    private final ClockFrequency boost;

    public GpuClockFrequency(ClockFrequency core, ClockFrequency memory, ClockFrequency shader) {
        this(core, memory, shader, null);
    }

    public GpuClockFrequency(ClockFrequency core, ClockFrequency memory, ClockFrequency shader, ClockFrequency boost) {
        this.core = core;
        this.memory = memory;
        this.shader = shader;
        this.boost = boost;
    }

    public ClockFrequency getCore() {
        return core;
    }

    public ClockFrequency getMemory() {
        return memory;
    }

    public ClockFrequency getShader() {
        return shader;
    }

    public ClockFrequency getBoost() {
        return boost;
    }
}
