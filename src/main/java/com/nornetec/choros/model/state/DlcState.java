/*
 * Holds one DLC's name, install state, version, benchmark test names and discovery progress, all
 * final and set in the constructor. Jackson writes them alphabetically as benchmarkTests, dlcName,
 * installState, progress, version. NON_NULL drops every null field, not only the version: a null
 * progress or dlcName is left out in the same way.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.Version;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.choros.model.DiscoveryProgress;
import com.google.common.collect.ImmutableList;

/**
 * One DLC as the UI shows it; a missing version is left out of the JSON.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DlcState {

  private final String dlcName;
  private final InstallState installState;
  private final Version version;
  /**
   * Names of the benchmark tests for this DLC. An empty list is still written, because NON_NULL
   * drops only nulls.
   */
  private final ImmutableList<String> benchmarkTests;
  private final DiscoveryProgress progress;

  public DlcState(String dlcName, InstallState installState, Version version, ImmutableList<String> benchmarkTests,
      DiscoveryProgress progress) {
    this.dlcName = dlcName;
    this.installState = installState;
    this.version = version;
    this.benchmarkTests = benchmarkTests;
    this.progress = progress;
  }

  public String getDlcName() {
    return dlcName;
  }

  public InstallState getInstallState() {
    return installState;
  }

  public Version getVersion() {
    return version;
  }

  public ImmutableList<String> getBenchmarkTests() {
    return benchmarkTests;
  }

  public DiscoveryProgress getProgress() {
    return progress;
  }
}
