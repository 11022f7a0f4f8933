/*
 * Wraps one instant, taken when the object is built unless the JSON "time" field replaces it, and
 * prints it in ISO-8601 form.
 */
package com.nornetec.choros.runner;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * A point in a workload's life. A new timestamp is the moment it was made; a workload result may
 * give its own time.
 */
public class WorkloadTimestamp {

  @JsonProperty
  private Instant time = Instant.now();

  @Override
  public String toString() {
    return String.valueOf(time);
  }
}
