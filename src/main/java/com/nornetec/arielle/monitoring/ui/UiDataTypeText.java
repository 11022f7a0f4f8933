/*
 * Passes monitoring cells to the UI unchanged as text. It keeps rows without a sample, so each
 * callback lines up with one row of the data.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * Samples as the cell text: one callback per row of the monitoring data, with null where the
 * series has no sample.
 */
public class UiDataTypeText extends AbstractUiDataType<String> {

    public UiDataTypeText(UnitType unitType, VariableType variableType, DataVariant variant) {
        super(unitType, variableType, variant);
    }

    @Override
    boolean includesMissingSamples() {
        return true;
    }

    @Override
    String convert(String cell) {
        return cell;
    }

    @Override
    String convert(double value) {
        // A numeric value is written in Java's double form, so 60 becomes "60.0".
        return Double.toString(value);
    }
}
