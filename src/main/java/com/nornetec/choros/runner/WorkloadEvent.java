/*
 * Holds the event type a workload reports, bound from the JSON "type" field, and prints as that
 * type, or "null" when absent.
 */
package com.nornetec.choros.runner;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A step a workload reports passing, such as WORKLOAD_STARTED.
 */
public class WorkloadEvent {

  @JsonProperty
  private WorkloadEventType type;

  @Override
  public String toString() {
    return String.valueOf(type);
  }
}
