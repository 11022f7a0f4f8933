/*
 * Collects chart events in insertion order; getEvents returns the live list, so callers can change
 * it, and the list has no synchronization.
 */
package com.nornetec.choros.model;

import com.nornetec.choros.runner.EventOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * The event markers of the detailed result chart, one entry per marker, range or indicator.
 */
public class EventChartData {

    private final List<EventOutput> events = new ArrayList<>();

    public void addEvent(EventOutput event) {
        events.add(event);
    }

    public List<EventOutput> getEvents() {
        return events;
    }
}
