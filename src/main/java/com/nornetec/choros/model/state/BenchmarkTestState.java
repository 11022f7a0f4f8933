/*
 * Holds the state of one benchmark test for clients: the test and its custom test, its version,
 * its install state, its owning DLC, its grouping keys, its workloads, its flags, its problems,
 * and whether it is runnable or hidden. Every field is final and set only by the constructor, and
 * the getters return the stored references. Jackson writes the properties in alphabetical order
 * and drops any null ones, so an absent value such as customTest is left out of the output.
 * ProductState searches lists of these objects by DLC name and by test.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;
import com.nornetec.chops.clientmodel.InstallState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

@JsonPropertyOrder(alphabetic = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BenchmarkTestState {

  private final TestAndPresetType test;
  private final TestAndPresetType customTest;
  private final String defaultStressTest;
  private final Version version;
  private final InstallState installState;
  private final String dlcName;
  private final String testVariantGroup;
  private final String comparableGroup;
  private final ImmutableList<WorkloadType> workloads;
  private final ImmutableSet<DlcProvidedTestFlag> flags;
  private final ImmutableList<BenchmarkProblem> problems;
  private final boolean runnable;
  private final boolean hidden;

  /**
   * The parameter order differs from the field order: dlcName comes first, before test. Callers
   * must follow this order, because several neighbouring parameters share a type and a swap would
   * still compile. No arguments are checked for null.
   */
  public BenchmarkTestState(
      String dlcName,
      TestAndPresetType test,
      TestAndPresetType customTest,
      String defaultStressTest,
      Version version,
      InstallState installState,
      String testVariantGroup,
      String comparableGroup,
      ImmutableList<WorkloadType> workloads,
      ImmutableSet<DlcProvidedTestFlag> flags,
      ImmutableList<BenchmarkProblem> problems,
      boolean runnable,
      boolean hidden) {
    this.test = test;
    this.customTest = customTest;
    this.defaultStressTest = defaultStressTest;
    this.version = version;
    this.installState = installState;
    this.dlcName = dlcName;
    this.testVariantGroup = testVariantGroup;
    this.comparableGroup = comparableGroup;
    this.workloads = workloads;
    this.flags = flags;
    this.problems = problems;
    this.runnable = runnable;
    this.hidden = hidden;
  }

  public String getTestVariantGroup() {
    return testVariantGroup;
  }

  public String getComparableGroup() {
    return comparableGroup;
  }

  public ImmutableList<WorkloadType> getWorkloads() {
    return workloads;
  }

  /**
   * Dereferences test, so it throws NullPointerException when test is null. It returns the test's
   * Java constant name rather than the type object that getTest returns.
   */
  public String getTestName() {
    return test.getJavaConstantName();
  }

  public InstallState getInstallState() {
    return installState;
  }

  public Version getVersion() {
    return version;
  }

  public String getDlcName() {
    return dlcName;
  }

  public TestAndPresetType getCustomTest() {
    return customTest;
  }

  public String getDefaultStressTest() {
    return defaultStressTest;
  }

  public ImmutableList<BenchmarkProblem> getProblems() {
    return problems;
  }

  public ImmutableSet<DlcProvidedTestFlag> getFlags() {
    return flags;
  }

  public TestAndPresetType getTest() {
    return test;
  }

  /**
   * A primitive, so the NON_NULL rule never drops it and it is always serialized, as is hidden.
   */
  public boolean isRunnable() {
    return runnable;
  }

  public boolean isHidden() {
    return hidden; }

  /**
   * Includes only test, version, installState, dlcName and workloads. Groups, flags, problems and
   * the two booleans are left out.
   */
  @Override
  public String toString() {
    return "BenchmarkTestState{" +
        "test=" + test +
        ", version=" + version +
        ", installState=" + installState +
        ", dlcName='" + dlcName + '\'' +
        ", workloads=" + workloads +
        '}';
  }
}
