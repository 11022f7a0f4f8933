/*
 * Bundles the UI actions, the benchmark test states and the problems for one product, and offers
 * lookups over the benchmark list by DLC name or by test. Each lookup is a linear scan in list
 * order, and all of them are marked JsonIgnore. The fields are final and the getters return the
 * stored lists.
 */
package com.nornetec.choros.model.state;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.choros.model.UiAction;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

@JsonPropertyOrder(alphabetic = true)
public class ProductState {

  private final ImmutableList<UiAction> actions;
  private final ImmutableList<BenchmarkTestState> benchmarks;
  private final ImmutableList<ProductStateProblem> problems;

  public ProductState(
      ImmutableList<UiAction> actions,
      ImmutableList<BenchmarkTestState> benchmarks,
      ImmutableList<ProductStateProblem> problems) {

    this.actions = actions;
    this.benchmarks = benchmarks;
    this.problems = problems;
  }

  public ImmutableList<UiAction> getActions() {
    return actions;
  }

  public ImmutableList<BenchmarkTestState> getBenchmarks() {
    return benchmarks;
  }

  @Override
  public String toString() {
    return "ProductState{" +
        "actions=" + actions +
        ", benchmarks=" + benchmarks +
        '}';
  }

  public ImmutableList<ProductStateProblem> getProblems() {
    return problems;
  }

  /**
   * Returns the first match in list order, or null if there is none. It calls equals on each
   * benchmark's DLC name, so a benchmark with a null DLC name throws NullPointerException, and a
   * null argument matches nothing.
   */
  @JsonIgnore
  public BenchmarkTestState findFirstBenchmarkForDlc(String dlcName) {
    Optional<BenchmarkTestState> first =
        getBenchmarks().stream().filter(benchmark -> benchmark.getDlcName().equals(dlcName))
            .findFirst();
    return first.isPresent() ? first.get() : null;
  }

  @JsonIgnore
  public ImmutableList<BenchmarkTestState> findAllBenchmarksForDlc(String dlcName) {
    ImmutableList.Builder<BenchmarkTestState> states = ImmutableList.builder();
    getBenchmarks().stream().filter(benchmark -> benchmark.getDlcName().equals(dlcName))
        .forEach(states::add);
    return states.build();
  }

  /**
   * Compares with equals on each benchmark's test and returns the first match, or null. A
   * benchmark with a null test throws NullPointerException.
   */
  @JsonIgnore
  public BenchmarkTestState findFirstBenchmarkForTest(TestAndPresetType testAndPresetType) {
    Optional<BenchmarkTestState> first =
        getBenchmarks().stream().filter(benchmark -> benchmark.getTest().equals(testAndPresetType))
            .findFirst();
    return first.isPresent() ? first.get() : null;
  }
}
