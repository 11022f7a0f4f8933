/*
 * addStartPoint appends to two parallel lists, so the i-th time and the i-th name describe one
 * event, in the order added.
 */
package com.nornetec.choros.resultdb;

import java.util.ArrayList;
import java.util.List;

/**
 * Event markers of a result chart: the time each event started and its name.
 */
public class EventChartData {

    private final List<Double> time = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public void addStartPoint(double timeSeconds, String eventName) {
        time.add(timeSeconds);
        names.add(eventName);
    }
}
