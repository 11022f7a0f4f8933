/*
 * A growable series backed by two parallel primitive arrays that share one size counter, so index
 * i holds one point's time and value. reset only moves the counter, so the storage is reused.
 * Every read (getters, index access, iterator) looks only below size, and the array getters hand
 * out copies rather than the arrays themselves.
 */
package com.nornetec.choros.monitoring;

import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.util.Pair;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Points kept in the order they were added; times are seconds. NaN values are kept (they break a
 * plotted line).
 */
public class TimeSeriesImpl implements TimeSeries, Iterable<Pair<Double, Double>> {

    private final String name;
    private final String unit;
    private double[] times = new double[16];
    private double[] values = new double[16];
    /**
     * Number of points held. Array slots at or past it are spare, or stale after a reset.
     */
    private int size;

    public TimeSeriesImpl(String name, String unit) {
        this.name = name;
        this.unit = unit;
    }

    public TimeSeriesImpl(SeriesKey key) {
        // String.valueOf turns a null unit into the text "null".
        this(key.getName(), String.valueOf(key.getSeriesUnit()));
    }

    public void addPoint(double time, double value) {
        // Both arrays grow together when full: 16, 32, 64 and so on. The max with 16 covers a
        // series trimmed while empty, whose capacity of 0 would otherwise double to 0.
        if (size == times.length) {
            int capacity = Math.max(16, size * 2);
            times = Arrays.copyOf(times, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        times[size] = time;
        values[size] = value;
        size++;
    }

    /**
     * Adds times[i], values[i] for each index of the shorter array.
     */
    public void addPoints(double[] times, double[] values) {
        for (int i = 0; i < Math.min(times.length, values.length); i++) {
            addPoint(times[i], values[i]);
        }
    }

    /**
     * Moves every point by the given number of seconds.
     */
    public void offsetTime(double seconds) {
        // An offset of 2.5 moves a point at 1.0 to 3.5; a negative offset shifts points earlier.
        for (int i = 0; i < size; i++) {
            times[i] += seconds;
        }
    }

    public void reset() {
        // Old values stay in the arrays but are out of reach, and the next points overwrite them.
        size = 0;
    }

    /**
     * Releases the storage beyond the points held.
     */
    public void trim() {
        // After trimming, the next addPoint finds the arrays full and grows them again.
        times = Arrays.copyOf(times, size);
        values = Arrays.copyOf(values, size);
    }

    public int size() {
        return size;
    }

    public double getTimeForIndex(int index) {
        checkIndex(index);
        return times[index];
    }

    public double getValueForIndex(int index) {
        checkIndex(index);
        return values[index];
    }

    /**
     * The first point's time, 0 for an empty series.
     */
    public double getStartTime() {
        return size == 0 ? 0.0 : times[0];
    }

    /**
     * The last point's time, 0 for an empty series.
     */
    public double getEndTime() {
        return size == 0 ? 0.0 : times[size - 1];
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public double[] getTimes() {
        // Returns copies cut to size, so a caller neither sees spare slots nor changes the series.
        return Arrays.copyOf(times, size);
    }

    @Override
    public double[] getValues() {
        return Arrays.copyOf(values, size);
    }

    /**
     * Points as (time, value) pairs.
     */
    @Override
    public Iterator<Pair<Double, Double>> iterator() {
        return new Iterator<Pair<Double, Double>>() {
            private int next;

            @Override
            public boolean hasNext() {
                // Reads the live size and arrays, so points added while iterating are returned and
                // a reset ends the iteration.
                return next < size;
            }

            @Override
            public Pair<Double, Double> next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                Pair<Double, Double> point = Pair.makePair(times[next], values[next]);
                next++;
                return point;
            }
        };
    }

    private void checkIndex(int index) {
        // Checks against size, not capacity, so stale slots left behind by a reset are never read.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
