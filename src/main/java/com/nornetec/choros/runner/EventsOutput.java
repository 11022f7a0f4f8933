/*
 * A WorkloadOutput that only fixes its type to EVENTS and holds no data.
 */
package com.nornetec.choros.runner;

/**
 * An events block of a workload result. Its content is not used; single events come as
 * EventOutput.
 */
public class EventsOutput extends WorkloadOutput {

  public EventsOutput() {
    super(WorkloadOutputType.EVENTS);
  }
}
