package com.nornetec.arielle.monitoring;

/**
 * The cells of one monitoring column, one per sample row; null where the series has no sample.
 */
public class Series {
    private final SeriesKey key;
    private final String[] values;

    public Series(SeriesKey key, String[] values) {
        this.key = key;
        this.values = values;
    }

    public SeriesKey getKey() {
        return key;
    }

    public String getValue(int sampleIndex) {
        return values[sampleIndex];
    }
}
