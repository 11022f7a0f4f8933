/*
 * Lists the reasons a benchmark test may be unable to run, or may give affected results, and fixes
 * a severity (ERROR, WARNING or AFFECTED) to each constant when it is built. Because of the OBJECT
 * shape, Jackson writes each constant as an object made from its getters, with "type" and
 * "severity", rather than as a bare name string.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * With this shape the enum is written as an object, not as a string, so clients read the "type"
 * field to tell the constants apart.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum BenchmarkProblem {

  API_REQUIREMENT_DX_12(BenchmarkProblemSeverity.ERROR),
  API_REQUIREMENT_DX_11(BenchmarkProblemSeverity.ERROR),
  API_REQUIREMENT_DX_10(BenchmarkProblemSeverity.ERROR),
  API_REQUIREMENT_DX_9(BenchmarkProblemSeverity.ERROR),
  API_REQUIREMENT_MANTLE(BenchmarkProblemSeverity.ERROR),
  DX_FEATURE_LEVEL_9(BenchmarkProblemSeverity.ERROR),
  DX_FEATURE_LEVEL_10(BenchmarkProblemSeverity.ERROR),
  DX_FEATURE_LEVEL_11(BenchmarkProblemSeverity.ERROR),
  DX_FEATURE_LEVEL_12(BenchmarkProblemSeverity.ERROR),
  NOT_ENOUGH_VRAM(BenchmarkProblemSeverity.WARNING),
  NOT_ENOUGH_RAM(BenchmarkProblemSeverity.WARNING),
  NOT_WINDOWS_10(BenchmarkProblemSeverity.ERROR),
  NOT_DXR_COMPATIBLE(BenchmarkProblemSeverity.WARNING),
  NOT_DXR_COMPATIBLE_OS(BenchmarkProblemSeverity.ERROR),
  BASIC_LICENSE_REQUIRED(BenchmarkProblemSeverity.ERROR),
  ADVANCED_LICENSE_REQUIRED(BenchmarkProblemSeverity.ERROR),
  PROFESSIONAL_LICENSE_REQUIRED(BenchmarkProblemSeverity.ERROR),
  DEVELOPER_LICENSE_REQUIRED(BenchmarkProblemSeverity.ERROR),
  NOT_64_BIT(BenchmarkProblemSeverity.WARNING),
  NOT_ARM(BenchmarkProblemSeverity.WARNING),
  UPDATE_REQUIRED(BenchmarkProblemSeverity.ERROR),
  HASWELL_NOT_SUPPORTED(BenchmarkProblemSeverity.WARNING),
  IVY_BRIDGE_NOT_SUPPORTED(BenchmarkProblemSeverity.WARNING),
  GSYNC_ENABLED(BenchmarkProblemSeverity.AFFECTED),
  VSYNC_ENABLED(BenchmarkProblemSeverity.AFFECTED),
  FREESYNC_ENABLED(BenchmarkProblemSeverity.AFFECTED),
  CPU_INSTRUCTION_REQUIREMENT_SSE41(BenchmarkProblemSeverity.ERROR),
  CPU_INSTRUCTION_REQUIREMENT_SSSE3(BenchmarkProblemSeverity.ERROR),
  ;

  /**
   * Set once per constant by the constructor and not reassigned in this enum.
   */
  private BenchmarkProblemSeverity severity;

  BenchmarkProblem(BenchmarkProblemSeverity severity) {
    this.severity = severity;
  }

  /**
   * Returns the constant's identifier, for example "NOT_ENOUGH_VRAM", so renaming a constant
   * changes the serialized type value.
   */
  public String getType() {
    return name();
  }

  public BenchmarkProblemSeverity getSeverity() {
    return severity;
  }
}
