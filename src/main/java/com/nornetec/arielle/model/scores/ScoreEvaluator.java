/*
 * evaluate parses every formula first, then runs the pass formulas once per pass index, and
 * finally runs the whole-run formulas, returning one state for each run. run is the shared engine:
 * it walks formulas in map order, binds each name to a scalar variable or a list, and stores each
 * result in the variable map so later formulas of the same run can use it. Between the two stages,
 * the pass states are folded into per-name lists and the monitoring series are added.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Calculates a test's scores from a run's workload results with the test's formulas (see
 * ScoreFormulas): the pass formulas once per pass, over the OK result items of OK workload results
 * of that pass (named by their result type's constant name), then the whole-run formulas, where
 * each name of a pass evaluation stands for the list of its values over the passes, and each
 * monitoring series, named with its name's non-word characters as '_' (Benchmark/FPS as
 * Benchmark_FPS), for the list of its finite samples. A name that is a result type's constant name
 * defines a typed variable, any other an untyped one. A formula whose inputs are missing, or whose
 * value is not finite, defines nothing, and so neither does any formula using it.
 */
public class ScoreEvaluator {
    private final EvaluationMode mode;

    public ScoreEvaluator(EvaluationMode mode) {
        this.mode = mode;
    }

    /**
     * One state per pass in pass order, then the whole-run state. The anchor is not used by the
     * formulas. Throws IllegalArgumentException for a malformed formula.
     */
    public ImmutableList<VirtualMachineState> evaluate(BenchmarkRunState runState, Class<?> anchor,
            ImmutableMap<String, String> passFormulas, ImmutableMap<String, String> wholeRunFormulas,
            ImmutableMap<String, ImmutableList<Double>> rawMonitoringData) {
        // Both maps are parsed before anything is evaluated, so a malformed formula throws before
        // any state is built. The insertion order of the given maps becomes the evaluation order.
        Map<String, Formula> pass = parseAll(passFormulas);
        Map<String, Formula> wholeRun = parseAll(wholeRunFormulas);

        ImmutableList.Builder<VirtualMachineState> states = ImmutableList.builder();
        List<VirtualMachineState> passStates = new ArrayList<>();
        // Pass indexes come sorted from a TreeSet and include passes whose results all failed.
        // Such a pass gets no inputs, so names read from results are missing in it and drop out of
        // the whole-run lists.
        for (int passIndex : passIndexes(runState)) {
            Map<String, FmVariable> inputs = new LinkedHashMap<>();
            for (TypedWorkloadResultItem item : okItems(runState, passIndex)) {
                // Keyed by constant name. When two OK items share a result type, the later one
                // wins, in workload order and primary before secondary.
                inputs.put(item.getResultType().getJavaConstantName(),
                        new FmTypedVariable(item.getValue(), item.getResultType(), ImmutableSet.of()));
            }
            VirtualMachineState state = run(passIndex, inputs, new HashMap<>(), pass);
            passStates.add(state);
            states.add(state);
        }

        // Each name of the pass evaluations stands for its variables over all passes; a name
        // missing from any pass is missing.
        Map<String, List<FmVariable>> lists = new LinkedHashMap<>();
        for (VirtualMachineState state : passStates) {
            state.getVariables().forEach((name, variable) -> lists.computeIfAbsent(name, n -> new ArrayList<>()).add(variable));
        }
        Map<String, List<FmVariable>> complete = new HashMap<>();
        lists.forEach((name, variables) -> {
            // Each pass state yields at most one variable per name, so a count equal to the pass
            // count means every pass has the name. For example, with 3 passes, a name found in
            // only 2 is left out.
            if (variables.size() == passStates.size()) {
                complete.put(name, variables);
            }
        });
        // Added after the pass lists, so a series whose cleaned name matches a pass name replaces
        // that list. Each sample becomes an untyped variable under the uncleaned series name, and
        // a series with no finite samples binds an empty list.
        rawMonitoringData.forEach((series, samples) -> complete.put(series.replaceAll("\\W", "_"), samples.stream()
                .filter(Double::isFinite).map(v -> new FmUntypedVariable(series, v, ImmutableSet.of())).collect(Collectors.toList())));
        // Pass index -1 marks the whole-run state. Its scalar map starts empty, so whole-run
        // formulas see only lists until earlier whole-run formulas define scalars.
        states.add(run(-1, new LinkedHashMap<>(), complete, wholeRun));
        return states.build();
    }

    private static Map<String, Formula> parseAll(ImmutableMap<String, String> formulas) {
        Map<String, Formula> parsed = new LinkedHashMap<>();
        formulas.forEach((name, text) -> parsed.put(name, Formula.parse(text)));
        return parsed;
    }

    private static TreeSet<Integer> passIndexes(BenchmarkRunState runState) {
        // Collects the pass index of every result regardless of status, sorted ascending and
        // without duplicates.
        TreeSet<Integer> passes = new TreeSet<>();
        for (Workload workload : runState.getAllWorkloads()) {
            for (WorkloadResult result : workload.getResults()) {
                passes.add(result.getPassIndex());
            }
        }
        return passes;
    }

    private static List<TypedWorkloadResultItem> okItems(BenchmarkRunState runState, int passIndex) {
        List<TypedWorkloadResultItem> items = new ArrayList<>();
        for (Workload workload : runState.getAllWorkloads()) {
            for (WorkloadResult result : workload.getResults()) {
                // Both the result and each of its items must be OK; the primary item, when
                // present, goes before the secondary ones.
                if (result.getPassIndex() != passIndex || result.getStatus() != Status.OK) {
                    continue;
                }
                List<WorkloadResultItem> all = new ArrayList<>();
                if (result.getPrimaryResultItem() != null) {
                    all.add(result.getPrimaryResultItem());
                }
                all.addAll(result.getSecondaryResultItems());
                for (WorkloadResultItem item : all) {
                    if (item instanceof TypedWorkloadResultItem && ((TypedWorkloadResultItem) item).getStatus() == Status.OK) {
                        items.add((TypedWorkloadResultItem) item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Evaluates the formulas in order over the scalar variables and the list-bound ones.
     */
    private VirtualMachineState run(int passIndex, Map<String, FmVariable> variables, Map<String, List<FmVariable>> lists,
            Map<String, Formula> formulas) {
        ImmutableList.Builder<FmTypedVariable> calculated = ImmutableList.builder();
        for (Map.Entry<String, Formula> entry : formulas.entrySet()) {
            String name = entry.getKey();
            Formula formula = entry.getValue();
            Map<String, Formula.Value> bindings = new HashMap<>();
            ImmutableSet.Builder<FmVariable> dependencies = ImmutableSet.builder();
            boolean complete = true;
            for (String used : formula.getNames()) {
                // A scalar binding wins over a list of the same name, so a whole-run formula that
                // reuses a pass name hides that list from the formulas after it.
                if (variables.containsKey(used)) {
                    FmVariable variable = variables.get(used);
                    bindings.put(used, Formula.Value.of(variable.doubleValue()));
                    dependencies.add(variable);
                } else if (lists.containsKey(used)) {
                    List<FmVariable> list = lists.get(used);
                    bindings.put(used, new Formula.Value(list.stream().mapToDouble(FmVariable::doubleValue).toArray(), true));
                    dependencies.addAll(list);
                } else {
                    complete = false;
                }
            }
            if (!complete) {
                continue;
            }
            double value = formula.evaluate(bindings);
            // In STRICT mode a NaN or infinite value, for example from 1 / 0 or from the mean of
            // an empty list, leaves the name undefined.
            if (mode == EvaluationMode.STRICT && !Double.isFinite(value)) {
                continue;
            }
            // When the lookup returns a result type, the value becomes a typed variable and is
            // also reported in calculated. Any other name gives an untyped variable, which is
            // stored but not reported there.
            ResultType type = TestDb.findResultTypeByJavaConstantName(name);
            if (type != null) {
                FmTypedVariable variable = new FmTypedVariable(value, type, dependencies.build());
                // Storing the result, possibly over an input of the same name, makes it visible to
                // the formulas after it in this run.
                variables.put(name, variable);
                calculated.add(variable);
            } else {
                variables.put(name, new FmUntypedVariable(name, value, dependencies.build()));
            }
        }
        // The state holds a copy of all variables, inputs included, plus the typed formula results
        // in formula order.
        return new VirtualMachineState(passIndex, ImmutableMap.copyOf(variables), calculated.build());
    }
}
