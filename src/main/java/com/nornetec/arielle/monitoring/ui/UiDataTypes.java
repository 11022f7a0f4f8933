/*
 * Decides from the product given at construction which variables can be charted, and builds the
 * raw numeric data type for one of them. The supported set is chosen once and never changes for
 * the instance.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.model.types.Product;
import com.google.common.collect.ImmutableSet;

/**
 * The chartable variables of a product: the latency product charts display brightness only, the
 * others frame rates and hardware series.
 */
public class UiDataTypes {
    private static final ImmutableSet<VariableType> LATENCY_TYPES = ImmutableSet.of(VariableType.DISPLAY_BRIGHTNESS);
    private static final ImmutableSet<VariableType> BENCHMARK_TYPES = ImmutableSet.of(
            VariableType.FRAMES_PER_SECOND,
            VariableType.FRAMES_PER_SECOND_AVG_PER_LOOP,
            VariableType.CPU_TEMPERATURE,
            VariableType.GPU_TEMPERATURE,
            VariableType.GPU_LOAD,
            VariableType.CPU_LOAD,
            VariableType.CPU_FREQUENCY,
            VariableType.GPU_MEMORY_CLOCK,
            VariableType.GPU_SHADER_FREQUENCY);

    private final ImmutableSet<VariableType> supported;

    public UiDataTypes(Product product) {
        // Only the latency product gets the brightness-only set; every other product value gets
        // the benchmark set.
        this.supported = product == Product.VRMARK_LATENCY ? LATENCY_TYPES : BENCHMARK_TYPES;
    }

    /**
     * The raw numeric data type of the variable; throws IllegalArgumentException for a variable the
     * product does not chart.
     */
    public UiDataTypeSimple getBy(VariableType variableType) {
        // A variable outside the product's set fails here, before any data is read. For the
        // latency product, asking for FRAMES_PER_SECOND throws.
        if (!supported.contains(variableType)) {
            throw new IllegalArgumentException("No chart for " + variableType);
        }
        // Returns a new instance on every call, always with the RAW variant and with its unit
        // looked up from the variable.
        return new UiDataTypeSimple(UnitType.of(variableType), variableType, DataVariant.RAW);
    }
}
