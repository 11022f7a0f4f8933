/*
 * A workload output of type `DEVICE_SELECTION` that carries a device name and two OpenCL
 * capability flags. Jackson fills it through the no-argument constructor and the setters.
 */
package com.nornetec.choros.runner;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize
public class DeviceSelectionOutput extends WorkloadOutput {

  /**
   * These defaults apply when the JSON leaves a field out: an empty name and both flags false.
   */
  private String name = "";
  private boolean isOpenCl11Device = false;
  private boolean isOpenCl12Device = false;

  public DeviceSelectionOutput() {
    super(WorkloadOutputType.DEVICE_SELECTION);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isOpenCl11Device() {
    return isOpenCl11Device;
  }

  public void setOpenCl11Device(boolean openCl11Device) {
    isOpenCl11Device = openCl11Device;
  }

  public boolean isOpenCl12Device() {
    return isOpenCl12Device;
  }

  public void setOpenCl12Device(boolean openCl12Device) {
    isOpenCl12Device = openCl12Device;
  }

  @Override
  public String toString() {
    // Only the name is printed; the OpenCL flags are left out.
    return "DeviceSelectionOutput{name=" + name + "}";
  }
}
