/*
 * A WorkloadOutput of type DEVICE_INFO that holds seven text fields about the display device
 * behind read-only getters. The constructor only fixes the type, and nothing in this class sets
 * the fields, so each reads null unless filled by other means.
 */
package com.nornetec.choros.runner;

/**
 * The display device a workload ran on. Every value is text, as the workload reports it.
 */
public class DeviceInfoOutput extends WorkloadOutput {

  private String api;
  private String name;
  private String refreshRate;
  private String modelNumber;
  private String manufacturerName;
  private String vendorId;
  private String firmwareVersion;

  public DeviceInfoOutput() {
    super(WorkloadOutputType.DEVICE_INFO);
  }

  public String getApi() {
    return api;
  }

  public String getName() {
    return name;
  }

  public String getRefreshRate() {
    return refreshRate;
  }

  public String getModelNumber() {
    return modelNumber;
  }

  public String getManufacturerName() {
    return manufacturerName;
  }

  public String getVendorId() {
    return vendorId;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }
}
