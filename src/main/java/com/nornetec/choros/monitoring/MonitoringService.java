/*
 * The write side of a run's monitoring record. Series and events go in, timed in seconds, and
 * getMonitoringCsv reads out everything added so far.
 */
package com.nornetec.choros.monitoring;

import com.nornetec.arielle.monitoring.Event;
import com.google.common.collect.ImmutableList;

/**
 * Collects the monitoring data of one benchmark run: time series and events, with times in
 * seconds since the benchmark started.
 */
public interface MonitoringService {

    void addTimeSeries(TimeSeries series);

    void addAllTimeSeries(ImmutableList<TimeSeries> series);

    /**
     * Adds one event at the given time, in seconds since the benchmark started.
     */
    void addEvent(Event event, double timeSeconds);

    /**
     * An indicator or range event a workload reported; like every event it keeps its own time.
     */
    void addSingularEvent(Event event, double timeSeconds);

    /**
     * Everything collected so far as the monitoring CSV of a result package.
     */
    byte[] getMonitoringCsv();
}
