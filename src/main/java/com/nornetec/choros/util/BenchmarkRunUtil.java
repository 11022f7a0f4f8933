/*
 * A Spring component that turns a test choice and request parameters into a BenchmarkRunState and
 * runs it synchronously. getRunState loads the test definition from the classpath, adds workloads
 * through BenchmarkRunStateBuilder and layers the settings. runBenchmark builds a child context
 * around that state, lets the state machine drive the runner, blocks until the completed event and
 * writes the result package. The static mode and the running flag are volatile and shared across
 * threads, and running is true only while a runBenchmark call is in progress.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.resultpackage.ResultPackageWriter;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.events.BenchmarkRunEvent;
import com.nornetec.choros.model.type.BenchmarkRunMode;
import com.nornetec.choros.monitoring.MonitoringService;
import com.nornetec.choros.runner.BenchmarkFsmFactory;
import com.nornetec.choros.runner.BenchmarkRunConfiguration;
import com.nornetec.choros.runner.BenchmarkRunner;
import com.nornetec.choros.service.SystemInfoService;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * Builds and runs benchmarks. Each run gets a context of its own (BenchmarkRunConfiguration, a
 * child of the application's) holding the run state, the runner and its monitoring; the run state
 * machine drives the runner, and the run's result package is written once it completes.
 */
@Component
public class BenchmarkRunUtil {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkRunUtil.class);

    /**
     * Produces names without colons, in the form year-month-day_hour-minute-second.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Progress of a run for the UI: a progress key and a filter.
     */
    @FunctionalInterface
    public interface BenchmarkRunProgress {
        void onProgress(String progress, String filter);
    }

    /**
     * The process-wide run mode, volatile so that every thread sees a change.
     */
    private static volatile BenchmarkRunMode benchmarkRunMode = BenchmarkRunMode.NORMAL;
    /**
     * Set for the whole of runBenchmark, including result writing, and cleared in its finally
     * block even on interrupt or failure.
     */
    private static volatile boolean running;

    /**
     * The parent of each run context, so beans of a run can use the application's beans.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private SystemInfoService systemInfoService;

    public static BenchmarkRunMode getBenchmarkRunMode() {
        return benchmarkRunMode;
    }

    public static void setBenchmarkRunMode(BenchmarkRunMode mode) {
        benchmarkRunMode = mode;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Runs the test with the request's settings ("settings": setting constant name to value, and
     * "workloads": the names of the workloads to run, all when empty).
     */
    public Pair<Status, File> runBenchmark(TestAndPresetType test, Map<String, Object> requestParameters,
            boolean useSystemInfo, boolean useHardwareMonitoring, BenchmarkRunProgress progress, Runnable completed,
            Consumer<ImmutableList<BenchmarkRunError>> errors) {
        // Definitions are looked up with the application's own bitness.
        BenchmarkRunState runState = getRunState(test, ApplicationData.getVersion().getBitness(), requestParameters);
        return runBenchmark(runState, requestParameters, useSystemInfo, useHardwareMonitoring, progress, completed,
                errors, null);
    }

    /**
     * Runs the run state's workloads and writes its result package to outputPath, or when that is
     * null into the results folder. Returns the run's status (that of its first run error, OK
     * without errors) and the package, null when it could not be written. The request parameters
     * are those the run state was made from.
     */
    public Pair<Status, File> runBenchmark(BenchmarkRunState runState, Map<String, Object> requestParameters,
            boolean useSystemInfo, boolean useHardwareMonitoring, BenchmarkRunProgress progress, Runnable completed,
            Consumer<ImmutableList<BenchmarkRunError>> errors, String outputPath) {
        // Set before the context is built, so isRunning also covers setup.
        running = true;
        // try-with-resources closes the run context and its beans after the result is written or
        // on failure.
        try (AnnotationConfigApplicationContext runContext = new AnnotationConfigApplicationContext()) {
            // A start time already present, for example from a caller that prepared the state, is
            // kept; otherwise the current time with its offset is recorded.
            if (runState.getApplicationInfo().getInfoItem(InfoItemType.BENCHMARK_START_TIME) == null) {
                runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_START_TIME,
                        OffsetDateTime.now().toString()));
            }
            CountDownLatch benchmarkCompleted = new CountDownLatch(1);
            runContext.setParent(applicationContext);
            // Registered as a supplier bean, so the beans of the run context receive this very
            // instance.
            runContext.registerBean(BenchmarkRunState.class, () -> runState);
            runContext.register(BenchmarkRunConfiguration.class);
            // The run's own beans win over the application's beans of the same type.
            runContext.addBeanFactoryPostProcessor(factory -> Arrays.stream(factory.getBeanDefinitionNames())
                    .forEach(name -> factory.getBeanDefinition(name).setPrimary(true)));
            // Only BENCHMARK_COMPLETED counts; other run events and Spring's own context events
            // are ignored.
            runContext.addApplicationListener(event -> {
                if (event instanceof BenchmarkRunEvent && ((BenchmarkRunEvent) event).getEventType()
                        == BenchmarkRunEvent.BenchmarkEventType.BENCHMARK_COMPLETED) {
                    benchmarkCompleted.countDown();
                }
            });
            // The refresh comes after every registration and the post-processor, and only then
            // does the context create its beans.
            runContext.refresh();

            BenchmarkRunner runner = runContext.getBean(BenchmarkRunner.class);
            // Called before startBenchmark, so the state machine exists when the run begins.
            BenchmarkFsmFactory.create(runner);
            runner.startBenchmark(useHardwareMonitoring, progress);
            // Waits with no timeout; if completion is never published, the caller waits until
            // interrupted.
            benchmarkCompleted.await();

            ImmutableList<BenchmarkRunError> runErrors = runState.getRunErrors();
            // For example, errors [A with status S1, B with S2] give S1, and an empty list gives
            // OK.
            Status status = runErrors.isEmpty() ? Status.OK : runErrors.get(0).getStatus();
            // The monitoring data comes from the run context's own MonitoringService, read before
            // the context closes.
            File resultFile = writeResult(runState, useSystemInfo,
                    runContext.getBean(MonitoringService.class).getMonitoringCsv(), outputPath);
            // The callbacks run after the file is written, errors first and then completed, and
            // before the context closes.
            errors.accept(runErrors);
            completed.run();
            return Pair.makePair(status, resultFile);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the wait as an unchecked failure; no result
            // is written.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the benchmark to complete", e);
        } finally {
            running = false;
        }
    }

    private File writeResult(BenchmarkRunState runState, boolean useSystemInfo, byte[] monitoringCsv,
            String outputPath) {
        // The default name joins the first test's Java constant name and a timestamp, formatted by
        // ResultPackageWriter.fileName with the product; the state must hold at least one test.
        File target = outputPath != null ? new File(outputPath)
                : new File(ApplicationData.getProgramDataResultsPath(), ResultPackageWriter.fileName(
                        runState.getTests().get(0).getJavaConstantName() + "_" + LocalDateTime.now().format(FILE_TIME),
                        ApplicationData.getProduct()));
        try {
            // System info is collected only when asked for, and inside the try, so a failure there
            // also yields null.
            Document systemInfo = useSystemInfo ? systemInfoService.getSystemInfoXml() : null;
            new ResultPackageWriter().write(target, ApplicationData.getProduct(), runState, systemInfo, monitoringCsv);
            log.info("benchmark result written to {}", target);
            return target;
        } catch (Exception e) {
            log.error("could not write the benchmark result to {}", target, e);
            return null;
        }
    }

    /**
     * A run state of the test from its definition: the preset's workload sets (those named in the
     * request's "workloads", all when it names none), each workload with its own settings and its
     * launch binary in the folder of the DLC providing the test; and as run settings the test's, the
     * preset's and the request's, in that order, so that later ones win. The definitions have one
     * launch binary per workload, whatever the bitness.
     */
    public BenchmarkRunState getRunState(TestAndPresetType test, Version.Bitness bitness,
            Map<String, Object> requestParameters) {
        // A new repository on every call, reading the test definitions from the classpath.
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
        BenchmarkTest benchmarkTest = repository.get(
                new BenchmarkTestKey(ApplicationData.getProduct(), ApplicationData.getVersion(), test));
        PresetTemplate preset = benchmarkTest.getPresetTemplate(test);

        BenchmarkRunState runState = new BenchmarkRunState();
        // Records the test, with the definition's version, as the run's only test.
        runState.addBenchmarkTestInfoItem(
                new BenchmarkTestInfoItem(test, new BenchmarkTestVersion(benchmarkTest.getVersion()), true));
        // Gives the state its application info and a new run id before the workloads are added.
        updateApplicationInfo(runState);
        // Each workload set of the definitions holds the one workload of its type.
        Object requested = requestParameters.get("workloads");
        // A missing value or one that is not a list means no filter; for example ["A"] keeps only
        // workload types whose name() is A.
        List<?> requestedWorkloads = requested instanceof List ? (List<?>) requested : ImmutableList.of();
        // The environment takes the CPU count from the runtime and the chops folder as an absolute
        // path; the other arguments are fixed values.
        BenchmarkRunStateBuilder.complementBenchmarkRunState(runState, repository,
                type -> requestedWorkloads.isEmpty() || requestedWorkloads.contains(type.name()), bitness,
                BenchmarkRunStateBuilder.createEnvironmentParameters(Runtime.getRuntime().availableProcessors(),
                        ApplicationData.getChopsPath().getAbsolutePath(), null, -1, 0, 0, false, ApplicationData.getProduct()));

        // The GPU count goes in first, so a later setting of the same type replaces it.
        runState.setSetting(new ConcreteSetting(SettingType.GPU_COUNT, ApplicationData.getGpuCount()));
        benchmarkTest.getSettings().forEach(runState::setSetting);
        for (SettingTemplate template : preset.getSettings()) {
            // Preset settings are stored under their type's name with the template's string value.
            runState.setSetting(new ConcreteSetting(template.getType().getName(), template.getStringValue()));
        }
        Object settings = requestParameters.get("settings");
        // Anything other than a map is ignored, and entries whose name matches no setting type are
        // skipped.
        if (settings instanceof Map) {
            ((Map<?, ?>) settings).forEach((name, value) -> {
                // Keys are turned into strings, so a key that is not a string is looked up by its
                // text.
                ConcreteSetting setting = requestSetting(String.valueOf(name), value);
                if (setting != null) {
                    runState.setSetting(setting);
                }
            });
        }
        return runState;
    }

    /**
     * A request setting by its constant name; null for a name no setting has.
     */
    private ConcreteSetting requestSetting(String name, Object value) {
        SettingType type;
        try {
            // The name must match the enum constant exactly, including case.
            type = SettingType.valueOf(name);
        } catch (IllegalArgumentException e) {
            log.warn("ignoring unknown setting {}", name);
            return null;
        }
        // The value's type picks the constructor: [1920, 1080] becomes an int pair, while a Double
        // such as 2.5 falls through to the text "2.5".
        if (value instanceof Boolean) {
            return new ConcreteSetting(type, (Boolean) value);
        } else if (value instanceof Integer) {
            return new ConcreteSetting(type, (Integer) value);
        } else if (value instanceof List && ((List<?>) value).size() == 2) {
            List<?> pair = (List<?>) value;
            // Both elements must be numbers, and intValue truncates each to an int.
            return new ConcreteSetting(type, ((Number) pair.get(0)).intValue(), ((Number) pair.get(1)).intValue());
        }
        // Also covers null, which becomes the text "null".
        return new ConcreteSetting(type, String.valueOf(value));
    }

    /**
     * Records the application that runs the benchmark, and gives the run an id of its own.
     */
    public void updateApplicationInfo(BenchmarkRunState runState) {
        runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION,
                ApplicationData.getVersion().toString()));
        runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_NAME,
                ApplicationData.getProduct().getName()));
        // A random UUID, new on every call.
        runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID,
                UUID.randomUUID().toString()));
    }
}
