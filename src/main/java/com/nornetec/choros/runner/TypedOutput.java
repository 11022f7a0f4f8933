/*
 * Carries one workload result as a result type, a value, a deviation and a checksum, with optional
 * warning, vendor and usedSecondaryCommandBuffers texts, tagged TYPED_RESULT through the base
 * class.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.types.ResultType;

/**
 * One typed result value of a workload. In a JSON result the result type is its java constant
 * name. The checksum is set as "checksum" and read as "checkSum".
 */
public class TypedOutput extends WorkloadOutput {

  private ResultType resultType;
  private double value;
  private double deviation;
  private String checksum;
  private String warning;
  private String vendor;
  private String usedSecondaryCommandBuffers;

  public TypedOutput() {
    super(WorkloadOutputType.TYPED_RESULT);
  }

  /**
   * The timeDeviation argument becomes the deviation; warning, vendor and
   * usedSecondaryCommandBuffers stay null until set.
   */
  public TypedOutput(ResultType resultType, double value, double timeDeviation, String checksum) {
    this();
    this.resultType = resultType;
    this.value = value;
    this.deviation = timeDeviation;
    this.checksum = checksum;
  }

  public ResultType getResultType() {
    return resultType;
  }

  public double getValue() {
    return value;
  }

  public double getDeviation() {
    return deviation;
  }

  public void setDeviation(double deviation) {
    this.deviation = deviation;
  }

  public String getCheckSum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public String getWarning() {
    return warning;
  }

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getUsedSecondaryCommandBuffers() {
    return usedSecondaryCommandBuffers;
  }

  public void setUsedSecondaryCommandBuffers(String usedSecondaryCommandBuffers) {
    this.usedSecondaryCommandBuffers = usedSecondaryCommandBuffers;
  }

  @Override
  public String toString() {
    // Shows only the type, value and deviation; the checksum and the text fields are left out.
    return "TypedOutput{resultType=" + resultType + ", value=" + value + ", deviation="
        + deviation + "}";
  }
}
