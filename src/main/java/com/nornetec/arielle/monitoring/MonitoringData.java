/*
 * Holds merged monitoring samples: the times array sets the row count, and each Series is read
 * with the same row indexes. The arrays are kept as passed, not copied.
 */
package com.nornetec.arielle.monitoring;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Monitoring samples on one merged timeline: a time per row (seconds since the benchmark started,
 * NaN when unknown) and one series per column.
 */
public class MonitoringData {
    private final double[] times;
    private final ImmutableMap<SeriesKey, Series> seriesMap;

    public MonitoringData(double[] times, ImmutableMap<SeriesKey, Series> seriesMap) {
        this.times = times;
        this.seriesMap = seriesMap;
    }

    public ImmutableMap<SeriesKey, Series> getSeriesMap() {
        return seriesMap;
    }

    public ImmutableSet<SeriesKey> getSeriesKeys() {
        // Key order follows the map's insertion order, which UiDataBuilder relies on when it picks
        // the first series of a type.
        return seriesMap.keySet();
    }

    public int getSampleCount() {
        return times.length;
    }

    public double getTime(int sampleIndex) {
        return times[sampleIndex];
    }
}
