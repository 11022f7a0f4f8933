/*
 * Drives the state machine from BenchmarkFsmFactory with a dynamic proxy as its handler. Each
 * handler call is recorded and answered by firing the trigger that step would fire, so the machine
 * walks itself from IDLE to BENCHMARK_COMPLETED within one START_BENCHMARK fire. The recorded step
 * order is then compared with the expected sequence for a two-workload pass, a recorded error and
 * a user cancel.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.choros.runner.BenchmarkFsmFactory.BenchmarkTrigger;
import com.github.oxo42.stateless4j.StateMachine;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static com.nornetec.choros.runner.BenchmarkFsmFactory.BenchmarkTrigger.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class BenchmarkFsmFactoryTest {

    /**
     * The trigger each step of AbstractBenchmarkRunner fires; workloadResultAvailable's is given by
     * the test.
     */
    private static final Map<String, BenchmarkTrigger> FIRES = ImmutableMap.<String, BenchmarkTrigger>builder()
            .put("waitBenchmarkPreconditions", PRECONDITIONS_COMPLETED).put("installDlc", NOTHING_TO_INSTALL)
            .put("initializeBenchmark", INITIALIZE_COMPLETED).put("beforeFirstWorkload", RUN_NEXT_WORKLOAD)
            .put("willRunNextWorkload", SHOW_PROGRESS_SCREEN).put("waitProgressScreen", WAIT_CLEAN_UP)
            .put("waitPreviousWorkloadCleanup", START_WORKLOAD).put("startWorkload", WORKLOAD_COMPLETED)
            .put("waitServicesAfterWorkload", SERVICES_COMPLETED).put("passCompleted", PASS_COMPLETED)
            .put("finalizeBenchmarkResult", BENCHMARK_COMPLETED).put("workloadError", ERROR_RECORDED)
            .build();

    /**
     * Shared by every run call in a test, so a test making a second run must clear it first.
     */
    private final List<String> steps = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private StateMachine<BmRunExecutionFsmState, BenchmarkTrigger> run(BenchmarkTrigger... afterEachResult) {
        List<BenchmarkTrigger> results = new ArrayList<>(Arrays.asList(afterEachResult));
        // A one-element array lets the lambda reach the machine, which only exists once create
        // calls setStateMachine.
        StateMachine<BmRunExecutionFsmState, BenchmarkTrigger>[] machine = new StateMachine[1];
        BenchmarkStateHandler handler = (BenchmarkStateHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BenchmarkStateHandler.class}, (proxy, method, args) -> {
                    // setStateMachine is intercepted and not recorded as a step, so steps holds
                    // only the benchmark's own calls.
                    if (method.getName().equals("setStateMachine")) {
                        machine[0] = (StateMachine<BmRunExecutionFsmState, BenchmarkTrigger>) args[0];
                        return null;
                    }
                    steps.add(method.getName());
                    BenchmarkTrigger next = method.getName().equals("workloadResultAvailable")
                            ? results.remove(0) : FIRES.get(method.getName());
                    if (next != null) {
                        // Firing from inside a handler call chains the steps, so the whole run has
                        // finished when START_BENCHMARK's fire returns.
                        machine[0].fire(next);
                    }
                    return null;
                });
        StateMachine<BmRunExecutionFsmState, BenchmarkTrigger> created = BenchmarkFsmFactory.create(handler);
        // create must hand its machine to the handler before returning; otherwise machine[0] stays
        // null and the first fire from the proxy would fail.
        assertSame(created, machine[0]);
        assertSame(BmRunExecutionFsmState.IDLE, created.getState());
        created.fire(START_BENCHMARK);
        return created;
    }

    /**
     * The ten steps a run takes from START_BENCHMARK through its first workload result.
     */
    private static final List<String> UP_TO_FIRST_RESULT = Arrays.asList("waitBenchmarkPreconditions", "installDlc",
            "initializeBenchmark", "beforeFirstWorkload", "willRunNextWorkload", "waitProgressScreen",
            "waitPreviousWorkloadCleanup", "startWorkload", "waitServicesAfterWorkload", "workloadResultAvailable");

    @Test
    public void runsEachWorkloadThenFinishesThePass() {
        StateMachine<BmRunExecutionFsmState, BenchmarkTrigger> machine = run(RUN_NEXT_WORKLOAD, PASS_COMPLETED);

        List<String> expected = new ArrayList<>(UP_TO_FIRST_RESULT);
        // subList(4, 10) is willRunNextWorkload through workloadResultAvailable, the six steps of
        // the second workload. RUN_NEXT_WORKLOAD skips preconditions, DLC install, initialization
        // and beforeFirstWorkload.
        expected.addAll(UP_TO_FIRST_RESULT.subList(4, 10));
        // PASS_COMPLETED leads to passCompleted, finalizeBenchmarkResult and then
        // benchmarkCompleted, which fires nothing.
        expected.addAll(Arrays.asList("passCompleted", "finalizeBenchmarkResult", "benchmarkCompleted"));
        assertEquals(expected, steps);
        assertSame(BmRunExecutionFsmState.BENCHMARK_COMPLETED, machine.getState());
    }

    @Test
    public void aRecordedErrorOrCancelEndsTheRun() {
        run(ERROR_RECORDED);
        List<String> expected = new ArrayList<>(UP_TO_FIRST_RESULT);
        // An error after the first result goes through workloadError before finalizing.
        expected.addAll(Arrays.asList("workloadError", "finalizeBenchmarkResult", "benchmarkCompleted"));
        assertEquals(expected, steps);

        steps.clear();
        // A cancel skips workloadError: the step right after the first ten is already
        // finalizeBenchmarkResult.
        assertSame(BmRunExecutionFsmState.BENCHMARK_COMPLETED, run(USER_CANCEL).getState());
        assertEquals("finalizeBenchmarkResult", steps.get(UP_TO_FIRST_RESULT.size()));
    }
}
