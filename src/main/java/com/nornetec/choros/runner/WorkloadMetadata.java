/*
 * Names the workload and version behind a result, built by Jackson through the annotated
 * constructor from the JSON "name" and "version" fields.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.Version;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Which workload produced a result, and its version.
 */
public class WorkloadMetadata {

  private final String name;
  private final Version version;

  @JsonCreator
  public WorkloadMetadata(@JsonProperty("name") String workloadName,
      @JsonProperty("version") Version version) {
    this.name = workloadName;
    this.version = version;
  }

  /**
   * Prints the name and version joined by a space; a missing field prints as "null".
   */
  @Override
  public String toString() {
    return name + " " + version;
  }
}
