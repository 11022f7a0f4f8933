/*
 * Performs real benchmark runs through BenchmarkRunUtil inside one application context shared by
 * all tests, then inspects the result packages they write. startApplication points user.home and
 * java.io.tmpdir at a temp folder. It then copies the workload script into two DLC folders and the
 * EasyFMSI.exe file to the system info executable's path, and builds the context. stopApplication
 * closes the context and restores the properties. Each test calls run, which checks that the
 * completion and error callbacks each fire once, and open, which reads the package back into
 * models.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.model.type.BenchmarkRunMode;
import com.nornetec.choros.runner.TestRunner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs benchmarks through the application's context, with the workload stand-in installed as the
 * launch binary of two test DLCs and the scanner stand-in in place.
 */
public class BenchmarkRunUtilTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Built once in startApplication and torn down in stopApplication, so every test shares these
     * and sees what earlier tests left in the home folder.
     */
    private static File home;
    /**
     * The values of user.home and java.io.tmpdir before this class changed them, put back in
     * stopApplication.
     */
    private static String previousHome;
    private static String previousTmp;
    private static AnnotationConfigApplicationContext context;
    private static BenchmarkRunUtil runUtil;

    /**
     * Filled by run's error callback. It is cleared at the start of each run because
     * aFailingOrCancelledWorkloadEndsTheRunWithItsStatus runs twice in one test.
     */
    private final List<ImmutableList<BenchmarkRunError>> reportedErrors = new ArrayList<>();
    private int completedCalls;

    @BeforeClass
    public static void startApplication() throws Exception {
        home = java.nio.file.Files.createTempDirectory("run-home").toFile();
        // Changed before any path is asked of ApplicationData and before any bean is built.
        // setProperty returns the old value, which is kept for stopApplication.
        previousHome = System.setProperty("user.home", home.getPath());
        previousTmp = System.setProperty("java.io.tmpdir", home.getPath());
        // Only these two DLCs get the workload binary. The fire-strike DLC has none, which both
        // FIRE_STRIKE_PERFORMANCE tests rely on.
        for (String dlc : new String[] {"time-spy-test", "night-raid-test"}) {
            install(new File("stubs/workload/workload"), new File(ApplicationData.getChopsPath(), "dlc/" + dlc + "/bin/workload"));
        }
        install(new File("stubs/EasyFMSI.exe"), ApplicationData.getSystemInfoExecutable());
        // No delay before each workload, which keeps the runs well inside the 60-second rule.
        ApplicationData.setPreWorkloadDelay(0);
        TestDb.loadAllBenchmarkTests();
        context = new AnnotationConfigApplicationContext(ChorosConfiguration.class);
        runUtil = context.getBean(BenchmarkRunUtil.class);
    }

    private static void install(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        // REPLACE_EXISTING lets the copy succeed when the target already exists. The result of
        // setExecutable is asserted, so a file that cannot be made executable fails the setup
        // rather than a later run.
        java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(to.setExecutable(true));
    }

    @AfterClass
    public static void stopApplication() {
        // The context is closed before the folder it uses is deleted.
        context.close();
        System.setProperty("user.home", previousHome);
        System.setProperty("java.io.tmpdir", previousTmp);
        FileUtils.deleteQuietly(home);
    }

    @Before
    public void normalMode() {
        // The run mode is static, so without this reset theTestRunModeStartsNoWorkload's
        // SKIP_WORKLOAD would carry over to every test after it.
        BenchmarkRunUtil.setBenchmarkRunMode(BenchmarkRunMode.NORMAL);
    }

    private Pair<Status, File> run(String test, Map<String, Object> settings, boolean monitoring) {
        reportedErrors.clear();
        completedCalls = 0;
        Map<String, Object> request = new HashMap<>();
        request.put("settings", settings);
        // The settings map is put under the settings key. The progress callback ignores its calls,
        // the completion callback counts them and the error callback keeps each list it is given.
        Pair<Status, File> result = runUtil.runBenchmark(TestDb.getTestByJavaConstantName(test), request, false,
                monitoring, (progress, filter) -> { }, () -> completedCalls++, reportedErrors::add);
        // Both callbacks fire exactly once per run, even when the run succeeds; a successful run
        // reports one empty error list.
        assertEquals(1, completedCalls);
        assertEquals(1, reportedErrors.size());
        return result;
    }

    private ResultPackageAsModelsFromZip open(File resultFile) {
        assertTrue(resultFile.isFile());
        return context.getBean(ResultPackageOpenService.class)
                .openZip(Files.asByteSource(resultFile), ApplicationData.getProduct(), resultFile.getName());
    }

    private static ResultType type(String name) {
        return TestDb.findResultTypeByJavaConstantName(name);
    }

    @Test
    public void aRunWritesEveryWorkloadsResultAndTheScores() {
        Pair<Status, File> result = run("TIME_SPY_PERFORMANCE", ImmutableMap.of(), false);

        assertSame(Status.OK, result.first);
        assertTrue(reportedErrors.get(0).isEmpty());
        BenchmarkRunState runState = open(result.second).getBenchmarkRunState();
        // Three workloads ran. Each must have an OK first result whose primary result type is the
        // one named after its workload type.
        assertEquals(3, runState.getAllWorkloads().size());
        for (Workload workload : runState.getAllWorkloads()) {
            WorkloadResult workloadResult = workload.getResults().get(0);
            assertSame(Status.OK, workloadResult.getStatus());
            assertSame(type(workload.getType().name()), workloadResult.getPrimaryResultItem().getResultType());
        }
        // The TIME_SPY_SCORE_P score for pass index -1 must be positive, so scores were computed
        // from the workload results.
        assertTrue(runState.getScoresForPassIndex(-1).get(type("TIME_SPY_SCORE_P")).getValue() > 0);
    }

    @Test
    public void aRunWithHardwareMonitoringHasMonitoringData() {
        // The last argument turns hardware monitoring on, so the package must also carry
        // monitoring data.
        Pair<Status, File> result = run("NIGHT_RAID_PERFORMANCE", ImmutableMap.of(), true);

        assertSame(Status.OK, result.first);
        ResultPackageAsModelsFromZip opened = open(result.second);
        assertTrue(opened.getBenchmarkRunState().getScoresForPassIndex(-1).get(type("NIGHT_RAID_SCORE_P")).getValue() > 0);
        // The monitoring data is read as UTF-8 CSV, and only its first line, the header, is
        // checked.
        String header = new String(opened.getMonitoringData(), StandardCharsets.UTF_8).split("\n")[0];
        assertTrue(header, header.contains(new FpsSeriesKey().getName()));
        // The commas on both sides require frame time to be a column of its own between two
        // others, neither first nor last.
        assertTrue("a workload's other series keeps its own name: " + header, header.contains(",frame time,"));
        assertTrue(header, header.split(",").length > 3);
    }

    @Test
    public void theTestRunModeStartsNoWorkload() throws Exception {
        // Changed after @Before has run, for this test only; the next test's @Before sets NORMAL
        // again.
        BenchmarkRunUtil.setBenchmarkRunMode(BenchmarkRunMode.SKIP_WORKLOAD);

        // FIRE_STRIKE has no workload binary installed, yet the run still ends OK because no
        // workload is started.
        Pair<Status, File> result = run("FIRE_STRIKE_PERFORMANCE", ImmutableMap.of(), false);

        assertSame(Status.OK, result.first);
        // TestRunner takes its folder from java.io.tmpdir when it loads, which an earlier test may have done.
        Field folder = TestRunner.class.getDeclaredField("TEMP_FOLDER");
        folder.setAccessible(true);
        for (Workload workload : open(result.second).getBenchmarkRunState().getAllWorkloads()) {
            assertEquals("No result produced", workload.getResults().get(0).getErrorMessage());
            // There is one file per workload, named after its type with .txt. It must contain a
            // launch_binary entry, showing that the workload's parameters were written even though
            // the workload never ran.
            File written = new File((File) folder.get(null), workload.getType() + ".txt");
            assertTrue(Files.asCharSource(written, StandardCharsets.UTF_8).read().contains("launch_binary,"));
        }
    }

    @Test
    public void aFailingOrCancelledWorkloadEndsTheRunWithItsStatus() {
        Pair<Status, File> result = run("TIME_SPY_PERFORMANCE",
                ImmutableMap.of("RENDERING_RESOLUTION", ImmutableList.of(9999, 1080)), false);

        assertSame(Status.ERROR, result.first);
        BenchmarkRunError error = reportedErrors.get(0).get(0);
        assertSame(Status.ERROR, error.getStatus());
        assertEquals("unsupported rendering resolution 9999x1080", error.getMessage());
        BenchmarkRunState runState = open(result.second).getBenchmarkRunState();
        // The first workload holds its one failed result and the second holds none, so the run
        // stopped at the first failure.
        assertEquals(1, runState.getAllWorkloads().get(0).getResults().size());
        assertTrue(runState.getAllWorkloads().get(1).getResults().isEmpty());

        // Settings asking for latency measuring hardware, which the workload has none of.
        result = run("TIME_SPY_PERFORMANCE", ImmutableMap.of("SCOPE", "Ps2000"), false);

        // This setting ends the run as CANCEL rather than ERROR, and the same status reaches the
        // error callback.
        assertSame(Status.CANCEL, result.first);
        assertSame(Status.CANCEL, reportedErrors.get(0).get(0).getStatus());
    }

    @Test
    public void aMissingLaunchBinaryEndsTheRunWithAnError() {
        Pair<Status, File> result = run("FIRE_STRIKE_PERFORMANCE", ImmutableMap.of(), false);

        // The fire-strike DLC has nothing to launch, so the status is RESULT_MISSING, yet a result
        // file is still produced.
        assertSame(Status.RESULT_MISSING, result.first);
        assertEquals("Result missing", reportedErrors.get(0).get(0).getMessage());
        assertNotNull(result.second);
    }
}
