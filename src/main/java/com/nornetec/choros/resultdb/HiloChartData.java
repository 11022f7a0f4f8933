/*
 * Four parallel lists grow together through addPoint, one entry each per sample, so index i holds
 * one sample's time, high, low and average. The getters hand out the live lists.
 */
package com.nornetec.choros.resultdb;

import java.util.ArrayList;
import java.util.List;

/**
 * A series with high, low and average values per sample time.
 */
public class HiloChartData {

    private final List<Double> time = new ArrayList<>();
    private final List<Double> high = new ArrayList<>();
    private final List<Double> low = new ArrayList<>();
    private final List<Double> avg = new ArrayList<>();

    public void addPoint(double timeSeconds, double highValue, double lowValue, double avgValue) {
        time.add(timeSeconds);
        high.add(highValue);
        low.add(lowValue);
        avg.add(avgValue);
    }

    public List<Double> getLow() {
        return low;
    }

    public List<Double> getAvg() {
        return avg;
    }
}
