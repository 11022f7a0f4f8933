/*
 * A TimeSeriesImpl that buffers the raw samples of one averaging window. The caller checks
 * wouldClose before adding a point, adds points, and reads isClosed. Once the window is done, the
 * caller calls timeWeightedSeries and then reset, which starts the next window with the same name
 * and unit.
 */
package com.nornetec.choros.monitoring;

import com.nornetec.arielle.monitoring.SeriesKey;

/**
 * A window of raw samples spanning at most WINDOW_SECONDS. A point that lands exactly on the
 * window's end closes it (isClosed); wouldClose tells whether a time lies beyond the end. A
 * closed window is turned into averaged points with timeWeightedSeries and then reset.
 */
public class SlidingWindowTimeSeries extends TimeSeriesImpl {

    public static final double WINDOW_SECONDS = 3.0;

    public boolean isClosed;

    public SlidingWindowTimeSeries(SeriesKey key) {
        super(key);
    }

    @Override
    public void addPoint(double time, double value) {
        super.addPoint(time, value);
        // Closes only on an exact match: with a start of 10.0, a point at 13.0 closes the window
        // and one at 12.9 does not. The first point never closes it, because its offset is 0.
        if (time - getStartTime() == WINDOW_SECONDS) {
            isClosed = true;
        }
    }

    /**
     * An empty window never reports closing, because it has no start yet. With a start of 10.0,
     * time 13.5 gives true.
     */
    public boolean wouldClose(double time) {
        return size() > 0 && time - getStartTime() > WINDOW_SECONDS;
    }

    @Override
    public void reset() {
        super.reset();
        isClosed = false;
    }

    /**
     * Splits [start, end] into round((end - start) * rate) equal parts (at least one) and gives one
     * point per part at its middle: the average of the window's values weighted by how long each
     * value held within the part (a value holds until the next point's time). A window with no
     * span gives its last point as it is.
     */
    public TimeSeriesImpl timeWeightedSeries(double start, double end, double rate) {
        TimeSeriesImpl result = new TimeSeriesImpl(getName(), getUnit());
        if (size() == 0) {
            return result;
        }
        if (end <= start) {
            result.addPoint(start, getValueForIndex(size() - 1));
            return result;
        }
        // Span 2 s at rate 1 gives 2 parts of 1 s each. Span 2 s at rate 0.2 rounds 0.4 to 0,
        // which is raised to 1 part.
        int parts = Math.max(1, (int) Math.round((end - start) * rate));
        double partLength = (end - start) / parts;
        for (int p = 0; p < parts; p++) {
            double from = start + p * partLength;
            double to = from + partLength;
            double weighted = 0.0;
            double covered = 0.0;
            for (int i = 0; i < size(); i++) {
                double holdFrom = Math.max(from, getTimeForIndex(i));
                // The last point holds until end. With points (0, 2) and (1, 4), start 0, end 2
                // and rate 1, the parts give value 2 at time 0.5 and value 4 at time 1.5.
                double holdTo = Math.min(to, i + 1 < size() ? getTimeForIndex(i + 1) : end);
                if (holdTo > holdFrom) {
                    weighted += getValueForIndex(i) * (holdTo - holdFrom);
                    covered += holdTo - holdFrom;
                }
            }
            // A part that no point covers, such as one before the first point, takes the first
            // value.
            result.addPoint(from + partLength / 2, covered > 0 ? weighted / covered : getValueForIndex(0));
        }
        return result;
    }
}
