/*
 * Exercises a sliding window over an FPS series: points are added until the window's span is
 * reached and it closes, then its contents are averaged over time into a series and the window is
 * reset for reuse.
 */
package com.nornetec.choros.monitoring;

import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SlidingWindowTimeSeriesTest {

    @Test
    public void windowClosesAtItsSpanAndAveragesByTime() {
        SlidingWindowTimeSeries window = new SlidingWindowTimeSeries(new FpsSeriesKey());
        window.addPoint(0.0, 10.0);
        window.addPoint(1.0, 20.0);
        assertFalse(window.isClosed);
        // The window starts at 0.0. A probe at 3.5 reports closing and one at 3.0 does not, yet
        // adding the point at 3.0 does close it.
        assertTrue(window.wouldClose(3.5));
        assertFalse(window.wouldClose(3.0));

        window.addPoint(3.0, 40.0);
        assertTrue(window.isClosed);

        // 10 holds for 1 s and 20 for 2 s; one point per ~3 s at the middle of the span
        TimeSeriesImpl averaged = window.timeWeightedSeries(window.getStartTime(), window.getEndTime(), 0.33);
        assertArrayEquals(new double[] {1.5}, averaged.getTimes(), 1e-9);
        assertEquals(50.0 / 3.0, averaged.getValues()[0], 1e-9);
        assertEquals(window.getName(), averaged.getName());

        // reset both empties the points and reopens the window, so one instance can serve the next
        // span.
        window.reset();
        assertFalse(window.isClosed);
        assertEquals(0, window.size());
    }
}
