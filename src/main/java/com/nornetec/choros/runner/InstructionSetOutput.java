/*
 * An INSTRUCTION_SET output with one text field, which reads null until filled because nothing
 * here sets it.
 */
package com.nornetec.choros.runner;

/**
 * The CPU instruction set a workload used, e.g. "AVX2".
 */
public class InstructionSetOutput extends WorkloadOutput {

  private String instructionSet;

  public InstructionSetOutput() {
    super(WorkloadOutputType.INSTRUCTION_SET);
  }

  public String getInstructionSet() {
    return instructionSet;
  }
}
