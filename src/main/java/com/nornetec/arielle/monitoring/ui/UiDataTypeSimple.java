/*
 * Turns monitoring cells into Double samples for charts. Rows without a sample are skipped, and
 * any cell text that does not parse becomes NaN, so every callback gets a number.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * Samples as numbers: one callback per row where the series has a sample; a cell that is not a
 * number (such as "NaN", which breaks a chart line) gives NaN, never null.
 */
public class UiDataTypeSimple extends AbstractUiDataType<Double> {

    public UiDataTypeSimple(UnitType unitType, VariableType variableType, DataVariant variant) {
        super(unitType, variableType, variant);
    }

    @Override
    boolean includesMissingSamples() {
        return false;
    }

    @Override
    Double convert(String cell) {
        // Double.parseDouble ignores surrounding whitespace. Both null and text such as "abc" give
        // NaN.
        try {
            return cell == null ? Double.NaN : Double.parseDouble(cell);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    Double convert(double value) {
        return value;
    }
}
