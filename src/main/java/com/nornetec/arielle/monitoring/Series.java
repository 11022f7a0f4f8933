/*
 * Wraps one column of string cells; getValue throws ArrayIndexOutOfBoundsException for a row past
 * the array.
 */
package com.nornetec.arielle.monitoring;

/**
 * The cells of one monitoring column, one per sample row; null where the series has no sample.
 */
public class Series {
    private final String[] values;

    public Series(String[] values) {
        this.values = values;
    }

    public String getValue(int sampleIndex) {
        return values[sampleIndex];
    }
}
