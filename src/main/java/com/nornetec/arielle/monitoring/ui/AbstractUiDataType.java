/*
 * Describes what UiDataBuilder reads: the variable type picks the series, the variant picks raw or
 * aggregated output, and subclasses convert values into the caller's type T.
 * includesMissingSamples is consulted only for RAW output, convert(String) only for RAW cells and
 * convert(double) only for aggregates. The abstract methods are package-private, so subclasses
 * must live in this package.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * What a UiDataBuilder selects: the variable, its unit and the variant. Subtypes decide how a cell
 * is handed to the caller.
 */
public abstract class AbstractUiDataType<T> {
    private final UnitType unitType;
    private final VariableType variableType;
    private final DataVariant variant;

    protected AbstractUiDataType(UnitType unitType, VariableType variableType, DataVariant variant) {
        this.unitType = unitType;
        this.variableType = variableType;
        this.variant = variant;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    public DataVariant getVariant() {
        return variant;
    }

    /**
     * Whether rows where the series has no sample are handed on too (as null or NaN).
     */
    abstract boolean includesMissingSamples();

    /**
     * The sample value of a cell; cell is null where the series has no sample.
     */
    abstract T convert(String cell);

    /**
     * The sample value of a number (HIGH, LOW and AVERAGE variants).
     */
    abstract T convert(double value);
}
