/*
 * Holds one named series a workload reports, kept as a name, a unit and two separate arrays for
 * times and values, and tagged TIME_SERIES through the base class so it can be told apart from
 * other outputs.
 */
package com.nornetec.choros.runner;

import java.util.Arrays;

/**
 * A named series of (time, value) samples reported by a workload. Times are in seconds from the
 * workload start.
 */
public class TimeSeriesOutput extends WorkloadOutput {

  private String outputName;
  private String unit;
  /**
   * Both arrays start empty rather than null, so toString works before any setter runs; the
   * setters keep the caller's own array, so later changes to it show here.
   */
  private double[] times = new double[0];
  private double[] values = new double[0];

  public TimeSeriesOutput() {
    super(WorkloadOutputType.TIME_SERIES);
  }

  public String getOutputName() {
    return outputName;
  }

  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public double[] getTimes() {
    return times;
  }

  public void setTimes(double[] times) {
    this.times = times;
  }

  public double[] getValues() {
    return values;
  }

  public void setValues(double[] values) {
    this.values = values;
  }

  @Override
  public String toString() {
    return "TimeSeriesOutput{outputName=" + outputName + ", unit=" + unit + ", samples="
        + values.length + ", values=" + Arrays.toString(values) + "}";
  }
}
