/*
 * Runs ScoreEvaluator over a hand-built Time Spy run state with the formulas loaded from the
 * classpath definition, then inspects the evaluated states. The run helper builds one workload set
 * per workload type, with one result per pass, so the evaluator yields a state for each pass
 * followed by a whole-run state. The tests trace the score values, the dependency graph between
 * formula variables, the scores left out when a workload fails, and the rejection of a malformed
 * formula.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import org.junit.Test;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ScoreEvaluatorTest {

    /**
     * Loaded once per class, from the DM 1.0.0 definition of the Time Spy performance preset.
     */
    private static final ScoreFormulas TIME_SPY = new ClasspathBenchmarkTestDefRepository()
            .findScoreFormulas(new BenchmarkTestKey(Product.DM, new Version("1.0.0"), AllTestAndPresetTypes.TIME_SPY_PERFORMANCE));

    private static ResultType type(String name) {
        return TestDb.findResultTypeByJavaConstantName(name);
    }

    /**
     * Time Spy's three workloads, with one {GT1, GT2, CPU} fps triple per pass.
     */
    private static BenchmarkRunState run(Status cpuStatus, double[]... passes) {
        BenchmarkRunState state = new BenchmarkRunState();
        // Index w into each fps triple follows this array order: GT1, GT2, CPU.
        WorkloadType[] types = {WorkloadType.TIME_SPY_GT1, WorkloadType.TIME_SPY_GT2, WorkloadType.TIME_SPY_CPU};
        for (int w = 0; w < types.length; w++) {
            WorkloadSet set = new WorkloadSet(types[w]);
            Workload workload = new Workload(types[w], false);
            for (int pass = 0; pass < passes.length; pass++) {
                // Only the CPU workload takes cpuStatus; the graphics workloads are always OK.
                WorkloadResult result = new WorkloadResult(pass, types[w] == WorkloadType.TIME_SPY_CPU ? cpuStatus : Status.OK);
                // The primary result's type is the ResultType that shares the workload constant's
                // name.
                result.setPrimaryResultItem(new TypedWorkloadResultItem(type(types[w].name()), passes[pass][w], 0, Status.OK, null));
                workload.addResult(result);
            }
            set.addWorkload(workload);
            state.addSet(set);
        }
        return state;
    }

    private static ImmutableList<VirtualMachineState> evaluate(BenchmarkRunState state) {
        // STRICT mode, with an empty map as the last argument.
        return new ScoreEvaluator(EvaluationMode.STRICT).evaluate(state, ClasspathBenchmarkTestDefRepository.class,
                TIME_SPY.getPassFormula(), TIME_SPY.getWholeRunFormulas(), ImmutableMap.of());
    }

    @Test(timeout = 30000)
    public void theDefinitionsFormulasGiveScoresAndTheirDependencies() {
        // Two passes give three states: pass 0, pass 1, then the whole run last.
        ImmutableList<VirtualMachineState> vms = evaluate(run(Status.OK, new double[]{60, 40, 20}, new double[]{60, 40, 30}));
        assertEquals(3, vms.size());
        VirtualMachineState pass0 = vms.get(0);
        VirtualMachineState wholeRun = vms.get(2);
        assertEquals(-1, wholeRun.getPassIndex());

        // Graphics: 100 * hmean(60, 40) = 4800 in both passes; CPU: 100 * fps, averaged over the passes.
        assertEquals(4800, pass0.dereferenceVariable(type("TIME_SPY_GRAPHICS_SCORE_FOR_PASS")).doubleValue(), 1e-9);
        assertEquals(2500, wholeRun.dereferenceVariable(type("TIME_SPY_CPU_SCORE_P")).doubleValue(), 1e-9);
        // The overall score is the harmonic mean of graphics and CPU, about 3287.67.
        double overall = 2 / (1 / 4800.0 + 1 / 2500.0);
        assertEquals(overall, wholeRun.dereferenceVariable(type("TIME_SPY_SCORE_P")).doubleValue(), 1e-9);
        // Only the three whole-run scores count as calculated results of the whole-run state.
        assertEquals(ImmutableSet.of(type("TIME_SPY_SCORE_P"), type("TIME_SPY_GRAPHICS_SCORE_P"), type("TIME_SPY_CPU_SCORE_P")),
                wholeRun.getCalculatedResults().stream().map(r -> r.getResultType()).collect(Collectors.toSet()));

        // Dependencies are the direct inputs of each formula.
        assertEquals(ImmutableSet.of(type("TIME_SPY_GRAPHICS_SCORE_P"), type("TIME_SPY_CPU_SCORE_P")),
                wholeRun.dereferenceVariable(type("TIME_SPY_SCORE_P")).getAllDependencies().stream()
                        .map(v -> ((FmTypedVariable) v).getType()).collect(Collectors.toSet()));
        ImmutableSet<FmVariable> perPass = wholeRun.dereferenceVariable(type("TIME_SPY_CPU_SCORE_P")).getAllDependencies();
        // One dependency per pass: the CPU workload result of each of the two passes.
        assertEquals(2, perPass.size());
        // Whole-run component scores read the workload results of every pass.
        assertTrue(perPass.contains(pass0.dereferenceVariable(type("TIME_SPY_CPU"))));
        // Per-pass graphics goes through an untyped intermediate named graphics_fps, which in turn
        // depends on GT1 and GT2.
        FmVariable graphicsFps = pass0.dereferenceVariable(type("TIME_SPY_GRAPHICS_SCORE_FOR_PASS")).getAllDependencies().iterator().next();
        assertEquals("graphics_fps", ((FmUntypedVariable) graphicsFps).getName());
        assertEquals(ImmutableSet.of(type("TIME_SPY_GT1"), type("TIME_SPY_GT2")), graphicsFps.getAllDependencies().stream()
                .map(v -> ((FmTypedVariable) v).getType()).collect(Collectors.toSet()));
    }

    @Test(timeout = 30000)
    public void aFailedWorkloadGivesNoScoreAndABadFormulaIsRefused() {
        // One pass with a failed CPU workload gives two states, so the whole run is at index 1.
        ImmutableList<VirtualMachineState> vms = evaluate(run(Status.ERROR, new double[]{60, 40, 20}));
        VirtualMachineState pass0 = vms.get(0);
        VirtualMachineState wholeRun = vms.get(1);
        assertTrue(pass0.hasVariable(type("TIME_SPY_GRAPHICS_SCORE_FOR_PASS")));
        // The failure removes the CPU score and every score built on it, but graphics scores are
        // still computed.
        assertFalse(pass0.hasVariable(type("TIME_SPY_CPU_SCORE_FOR_PASS")));
        assertFalse(pass0.hasVariable(type("TIME_SPY_SCORE_FOR_PASS")));
        assertTrue(wholeRun.hasVariable(type("TIME_SPY_GRAPHICS_SCORE_P")));
        assertFalse(wholeRun.hasVariable(type("TIME_SPY_SCORE_P")));

        try {
            // The unclosed call fails while the formula is parsed, even though the run state is
            // empty.
            new ScoreEvaluator(EvaluationMode.STRICT).evaluate(new BenchmarkRunState(), null,
                    ImmutableMap.of("x", "mean(1,"), ImmutableMap.of(), ImmutableMap.of());
            fail();
        } catch (IllegalArgumentException expected) {
            // malformed formula
        }
    }
}
