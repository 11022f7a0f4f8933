/*
 * Holds one evaluation's variables by constant name, plus the list of those it calculated.
 * hasVariable and dereferenceVariable look a result type up by its constant name.
 * getCalculatedResults turns the calculated list into scores tagged with the pass index. Instances
 * and the raw map are made and read only within this package.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The variables of one evaluation: of one pass (pass index 0, 1, ...) or of the whole run (pass
 * index -1), by name. Inputs are the workload results; the others were calculated.
 */
public class VirtualMachineState {
    private final int passIndex;
    private final ImmutableMap<String, FmVariable> variables;
    private final ImmutableList<FmTypedVariable> calculated;

    VirtualMachineState(int passIndex, ImmutableMap<String, FmVariable> variables, ImmutableList<FmTypedVariable> calculated) {
        this.passIndex = passIndex;
        this.variables = variables;
        this.calculated = calculated;
    }

    public int getPassIndex() {
        return passIndex;
    }

    public boolean hasVariable(ResultType type) {
        // The name only finds a candidate. It counts only if it is a typed variable whose type is
        // this very instance, compared with ==, so an untyped variable under that name gives
        // false.
        FmVariable variable = variables.get(type.getJavaConstantName());
        return variable instanceof FmTypedVariable && ((FmTypedVariable) variable).getType() == type;
    }

    /**
     * Throws IllegalArgumentException when the evaluation has no such variable.
     */
    public FmVariable dereferenceVariable(ResultType type) {
        // Goes through hasVariable, so a variable under this name with another type also throws;
        // the map lookup is then done again.
        if (!hasVariable(type)) {
            throw new IllegalArgumentException("No variable " + type);
        }
        return variables.get(type.getJavaConstantName());
    }

    ImmutableMap<String, FmVariable> getVariables() {
        return variables;
    }

    /**
     * The calculated typed variables as scores of this evaluation's pass index.
     */
    public ImmutableList<BenchmarkResult> getCalculatedResults() {
        // Builds a new list on each call, in the order of calculated. With pass index -1 every
        // score is tagged -1.
        return calculated.stream()
                .map(variable -> new BenchmarkResult(variable.getType(), passIndex, variable.doubleValue()))
                .collect(ImmutableList.toImmutableList());
    }
}
