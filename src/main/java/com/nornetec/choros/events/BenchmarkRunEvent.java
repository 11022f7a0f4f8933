/*
 * A Spring application event that carries which benchmark stage occurred; listeners read the stage
 * from getEventType and the publisher from getSource.
 */
package com.nornetec.choros.events;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a benchmark run starts and completes, and when the command line has done all
 * its operations.
 */
public class BenchmarkRunEvent extends ApplicationEvent {

    public enum BenchmarkEventType {
        BENCHMARK_STARTED,
        BENCHMARK_COMPLETED,
        BENCHMARK_INIT_COMPLETED
    }

    private final BenchmarkEventType eventType;

    public BenchmarkRunEvent(Object source, BenchmarkEventType eventType) {
        // ApplicationEvent rejects a null source with IllegalArgumentException.
        super(source);
        this.eventType = eventType;
    }

    public BenchmarkEventType getEventType() {
        return eventType;
    }
}
