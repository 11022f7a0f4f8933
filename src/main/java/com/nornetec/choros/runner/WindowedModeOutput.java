/*
 * Reports whether a workload ran windowed, tagged WINDOWED_MODE through the base class; the flag
 * starts false.
 */
package com.nornetec.choros.runner;

/**
 * True when the workload ran in a window instead of full screen.
 */
public class WindowedModeOutput extends WorkloadOutput {

  private boolean windowOutputBooleanValue;

  public WindowedModeOutput() {
    super(WorkloadOutputType.WINDOWED_MODE);
  }

  public boolean getWindowOutputBooleanValue() {
    return windowOutputBooleanValue;
  }
}
