/*
 * Implements MonitoringService by writing into one CsvWriter as data arrives, so getMonitoringCsv
 * only serializes what is already there. Every method is synchronized on the instance, so calls
 * from different threads never overlap.
 */
package com.nornetec.choros.monitoring;

import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.monitoring.Event;
import com.google.common.collect.ImmutableList;

import org.springframework.stereotype.Component;

/**
 * Keeps the monitoring CSV of a run as it is collected. Each run context has its own instance.
 */
@Component
public class MonitoringServiceImpl implements MonitoringService {

    private final CsvWriter csv = new CsvWriter();

    @Override
    public synchronized void addTimeSeries(TimeSeries series) {
        // Pairs time and value by index, so getValues must be at least as long as getTimes.
        // TimeSeriesImpl returns both cut to its size.
        double[] times = series.getTimes();
        double[] values = series.getValues();
        for (int i = 0; i < times.length; i++) {
            csv.addValue(series.getName(), times[i], values[i]);
        }
    }

    @Override
    public synchronized void addAllTimeSeries(ImmutableList<TimeSeries> series) {
        // The lock is reentrant, so the whole list goes in with no other call between its series.
        series.forEach(this::addTimeSeries);
    }

    @Override
    public synchronized void addEvent(Event event, double timeSeconds) {
        csv.addEvent(event, timeSeconds);
    }

    @Override
    public synchronized void addSingularEvent(Event event, double timeSeconds) {
        csv.addEvent(event, timeSeconds);
    }

    @Override
    public synchronized byte[] getMonitoringCsv() {
        return csv.toBytes();
    }
}
