/*
 * Formats draw-call rates: the short form divides by one million before the inherited two-decimal
 * formatting, and a second method prints the full count with grouping.
 */
package com.nornetec.arielle.model.types.internal;

import com.nornetec.arielle.model.types.ResultValueFormatter;

import java.util.Locale;

/**
 * Draw calls per second: shown in millions in short form, or as the whole grouped number.
 */
public class ApiOverheadValueFormatter extends ResultValueFormatter {

    public ApiOverheadValueFormatter() {
        super(2, "draw calls per second");
    }

    /**
     * In millions, e.g. 12345678 gives "12.35".
     */
    @Override
    public String formatForUiWithoutSuffixUnit(double value) {
        return super.formatForUiWithoutSuffixUnit(value / 1_000_000d);
    }

    /**
     * The whole number with thousands grouped, e.g. 12345678 gives "12,345,678".
     */
    public String formatNumberForUiForReal(double value) {
        // Math.round gives a long, which %,d needs; Locale.ROOT groups with commas.
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }
}
