/*
 * A MARKER event with a fixed time in milliseconds since start and an optional label, which stays
 * null until setName is called.
 */
package com.nornetec.choros.runner;

/**
 * A single point in time. The name is the label the UI shows; without one the output name is
 * the label.
 */
public class EventMarkerOutput extends EventOutput {

  private final double msSinceStart;
  private String name;

  public EventMarkerOutput(String outputName, double msSinceStart) {
    super(EventOutputType.MARKER, outputName);
    this.msSinceStart = msSinceStart;
  }

  public double getMsSinceStart() {
    return msSinceStart;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
