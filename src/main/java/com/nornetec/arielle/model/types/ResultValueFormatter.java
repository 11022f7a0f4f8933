/*
 * Formats result values for the UI with a fixed decimal count; the unit is returned separately so
 * callers place it themselves.
 */
package com.nornetec.arielle.model.types;

import java.util.Locale;

/**
 * Turns a result value into the text the UI shows: a fixed number of decimals, the unit kept
 * apart.
 */
public class ResultValueFormatter {
    private final int decimals;
    private final String unit;

    public ResultValueFormatter(int decimals, String unit) {
        this.decimals = decimals;
        this.unit = unit;
    }

    /**
     * E.g. 1234.5 with no decimals gives "1235", 59.876 with two gives "59.88".
     */
    public String formatForUiWithoutSuffixUnit(double value) {
        // Builds a pattern such as "%.2f"; Locale.ROOT keeps the point as decimal separator
        // whatever the default locale is.
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    public String getUnitForUi() {
        return unit;
    }
}
