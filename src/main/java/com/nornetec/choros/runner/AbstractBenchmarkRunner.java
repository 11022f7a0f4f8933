/*
 * Drives one benchmark run as a chain of state-machine callbacks: each public callback does its
 * step and then fires a trigger on the injected state machine, which decides what runs next. A run
 * begins in startBenchmark, and beforeFirstWorkload optionally starts hardware monitoring and
 * records the start time. For each workload, waitPreviousWorkloadCleanup picks the workload at the
 * current index, startWorkload hands it to a matching WorkloadRunner, and that runner's completion
 * callback turns the outputs into a WorkloadResult, monitoring time series, events and settings.
 * workloadResultAvailable then reads latestResult to choose between next workload, pass
 * completion, cancel or error. The callbacks share runState, latestResult, the start times and
 * currentWorkload, and the setters must run before any callback fires.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.types.OutputItemType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.events.BenchmarkRunEvent;
import com.nornetec.choros.model.type.BenchmarkRunMode;
import com.nornetec.choros.monitoring.MonitoringService;
import com.nornetec.choros.monitoring.TimeSeries;
import com.nornetec.choros.monitoring.TimeSeriesImpl;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.github.oxo42.stateless4j.StateMachine;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;

/**
 * Almost every method is synchronized on this instance, so callbacks arriving on different
 * threads, including a runner's completion callback, take turns on the shared run fields.
 */
public abstract class AbstractBenchmarkRunner implements BenchmarkRunner {
    private static final Logger log = LoggerFactory.getLogger(AbstractBenchmarkRunner.class);
    private static final Logger cmdLineLogger = LoggerFactory.getLogger("command_line");

    /**
     * Workload types in this set are handed to a ProcessHandler by getProcessHandlerFor. All other
     * types go to a StdInOutProcessHandler unless the run mode overrides the choice.
     */
    private static final ImmutableSet<WorkloadType> NEW_INTERFACE_WORKLOADS = WorkloadType.NEW_INTERFACE_WORKLOADS;

    /**
     * Holds the execution state (current workload index and looping counter), the workloads, the
     * run-level settings and the recorded run errors.
     */
    @GuardedBy("this")
    private BenchmarkRunState runState;

    /**
     * Used only for the BENCHMARK_STARTED and BENCHMARK_COMPLETED events.
     */
    private ApplicationEventPublisher publisher;

    /**
     * Volatile so that a completion callback on another thread sees the machine set by
     * setStateMachine. Every callback fires its next trigger here.
     */
    @GuardedBy("this")
    protected volatile StateMachine<BmRunExecutionFsmState, BenchmarkFsmFactory.BenchmarkTrigger> stateMachine;

    /**
     * Scanned in array order by getProcessHandlerFor, and the first runner of the wanted type
     * wins.
     */
    @Autowired
    private WorkloadRunner[] processHandlers;

    /**
     * Written by integrateResultToRunState and read by workloadResultAvailable. It is cleared only
     * when the run moves on to the next workload, so after a cancel or error it still holds that
     * result.
     */
    private WorkloadResult latestResult;

    @Autowired
    private MonitoringService monitoring;

    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * Instant when the whole benchmark started
     */
    private Instant benchmarkStartTime;

    /**
     * Nanoseconds when the whole benchmark started
     */
    private long benchmarkStartNanos;

    /**
     * Instant when the latest workload started
     */
    private Instant latestWorkloadStartTime;

    /**
     * Workload currently running, if any
     */
    private Workload currentWorkload;

    /**
     * Set in startBenchmark and read in beforeFirstWorkload, so it must be stored before
     * START_BENCHMARK is fired.
     */
    private boolean hardwareMonitoringEnabled;

    /**
     * Dispatches progress events to user interface for display to user
     */
    BenchmarkRunUtil.BenchmarkRunProgress broadcastProgress;

    @Autowired
    synchronized public void setRunState(BenchmarkRunState runState) {
        this.runState = runState;
    }

    @Autowired
    synchronized public void setPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Must be called before any callback runs, because every callback fires its trigger on this
     * field without a null check.
     */
    @Override
    synchronized public void setStateMachine(StateMachine<BmRunExecutionFsmState, BenchmarkFsmFactory.BenchmarkTrigger> stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    @Async
    synchronized public void beforeFirstWorkload() {
        // When monitoring is requested but startMonitoring returns false, the run goes on without
        // it rather than failing.
        if (hardwareMonitoringEnabled) {
            if (systemInfoService.startMonitoring()) {
                log.trace("hardware monitoring started");
            } else {
                log.info("running workload without monitoring, as monitoring failed to start");
            }
        } else {
            log.trace("running workload without monitoring");
        }
        broadcastProgress.onProgress("STARTING_BENCHMARK", "ONLY_DISABLE");
        // Both clocks are captured. The Instant is compared with latestWorkloadStartTime for
        // time-series offsets and is passed to stopMonitoring, while the nanoTime gives getRunTime
        // a monotonic elapsed time for events.
        benchmarkStartTime = Instant.now();
        benchmarkStartNanos = System.nanoTime();
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.RUN_NEXT_WORKLOAD);
    }

    @Override
    @Async
    synchronized public void willRunNextWorkload() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.SHOW_PROGRESS_SCREEN);
    }

    @Override
    @Async
    synchronized public void waitProgressScreen() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.WAIT_CLEAN_UP);
    }

    @Override
    synchronized public void waitPreviousWorkloadCleanup() {
        int workloadIndex = getExecutionState().getCurrentWorkloadIndex();
        Workload workload = runState.findByIndex(workloadIndex);
        if (workload == null) {
            // Warns only when the index is below the last set index. With 3 sets and index 0, 2 >
            // 0 logs a warning, but index 2 or higher completes quietly.
            if (runState.getSets().size() - 1 > workloadIndex) {
                // this was not the last workload
                log.warn("no first workload found (workload index {})", workloadIndex);
            }
            // benchmark completed
            stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.PASS_COMPLETED);
            return;
        }
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.START_WORKLOAD);
    }

    @Override
    @Async
    synchronized public void startWorkload() {
        try {
            int workloadIndex = getExecutionState().getCurrentWorkloadIndex();
            Workload workload = runState.findByIndex(workloadIndex);
            // Stored so that addEvent can tag BEGIN_WORKLOAD_WORK and the later END_WORKLOAD_WORK
            // with this workload's types.
            currentWorkload = workload;
            // A null workload throws here, and the catch below still fires WORKLOAD_COMPLETED.
            cmdLineLogger.info("Begin workload set {}", workload.getType().getUiName());
            addEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
            // Must be set before the runner starts, because integrateResultToRunState measures the
            // time-series offset from this instant.
            latestWorkloadStartTime = Instant.now();

            // The completion callback may run later on the runner's own thread.
            // integrateResultToRunState is synchronized, so it waits for any callback holding the
            // monitor.
            getProcessHandlerFor(workload).startProcess(workload, runResult -> {
                integrateResultToRunState(runResult);
                cmdLineLogger.info("End workload set {}", workload.getType().getUiName());
                stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.WORKLOAD_COMPLETED);
            });
        } catch(Exception e) {
            // Any failure still fires WORKLOAD_COMPLETED so the state machine does not stall. No
            // result is integrated, so workloadResultAvailable sees latestResult as it was, which
            // is null after a normal advance, giving RESULT_MISSING.
            log.error("unforseen problem", e);
            stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.WORKLOAD_COMPLETED);
        }
    }

    /**
     * SKIP_WORKLOAD run mode takes precedence and picks a TestRunner. Otherwise the workload type
     * chooses ProcessHandler or StdInOutProcessHandler. When no injected runner has the wanted
     * type, SKIP_WORKLOAD_RUNNER is returned.
     */
    private WorkloadRunner getProcessHandlerFor(Workload workload) {
        for (WorkloadRunner workloadRunner : processHandlers) {

            if (BenchmarkRunUtil.getBenchmarkRunMode() == BenchmarkRunMode.SKIP_WORKLOAD) {
                if (workloadRunner instanceof TestRunner) {
                    return workloadRunner;
                }
            } else if (NEW_INTERFACE_WORKLOADS.contains(workload.getType())) {
                if (workloadRunner instanceof ProcessHandler) {
                    return workloadRunner;
                }
            } else {
                if (workloadRunner instanceof StdInOutProcessHandler) {
                    return workloadRunner;
                }
            }
        }
        return WorkloadRunner.SKIP_WORKLOAD_RUNNER;
    }

    /**
     * Called from the runner's completion callback. It maps the runner status to a Status, routes
     * every output into the result, the monitoring service or the settings, and stores the result
     * as latestResult and on the workload.
     */
    synchronized private void integrateResultToRunState(WorkloadRunResult runResult) {
        log.trace("Workload completed, integrating results ({})", runResult);
        // The looping counter becomes the pass index of the new WorkloadResult.
        int passIndex = getExecutionState().getLoopingCounter();
        int workloadIndex = getExecutionState().getCurrentWorkloadIndex();
        Workload workload = runState.findByIndex(workloadIndex);
        // Reads the test and preset type from the first test info item only. That item must exist.
        TestAndPresetType testAndPresetType = runState.getBenchmarkTestInfoItems().get(0).getTestAndPresetType();
        // TimeSeries outputs have times based on workload starting time, which is some time after
        // the monitoring starts. Calculate the offset from one to the other, so that we can
        // normalize workload times to be based on monitoring start times
        Duration timeBetween = Duration.between(benchmarkStartTime, latestWorkloadStartTime);
        // Sub-millisecond precision is dropped. A gap of 12.345678 s gives getSeconds 12 and
        // getNano 345678000, which toMillis makes 345, so the offset is 12 + 0.345 = 12.345 s.
        double offsetSeconds = timeBetween.getSeconds() + (TimeUnit.NANOSECONDS.toMillis(timeBetween.getNano()) / 1000.0);

        // ERROR is the fallback, and a null result or null status also maps to ERROR below.
        Status status = Status.ERROR;
        String detailedError = "";
        WorkloadStatus.WorkloadStatusCode workloadStatusCode = runResult != null && runResult.getStatus() != null ? runResult
                .getStatus()
                .getStatusCode() : WorkloadStatus.WorkloadStatusCode.ERROR;
        switch (workloadStatusCode) {
            case SUCCESS:
                status = Status.OK;
                break;
            case CANCEL:
                status = Status.CANCEL;
                break;
            case ERROR:
                status = Status.ERROR;
                if (runResult != null && runResult.getStatus() != null && runResult.getStatus().getDetailedError() != null) {
                    detailedError = runResult.getStatus().getDetailedError();
                    // An empty detailed error falls back to the detailed message so the result
                    // still carries some text.
                    if (detailedError.length() == 0) {
                        detailedError = runResult.getStatus().getDetailedMessage();
                    }
                }
                break;
        }

        // With a null result nothing is recorded, and latestResult keeps its previous value.
        if (runResult != null) {
            WorkloadResult workloadResult = new WorkloadResult(passIndex, status);
            workloadResult.setErrorMessage(detailedError);
            // Typed outputs are only collected in this first pass. They become result items after
            // the second pass, once the count is known.
            final List<TypedOutput> typedOutputs = new ArrayList<>();
            ImmutableList.Builder<com.nornetec.arielle.model.WorkloadOutput> outputBuilder = new ImmutableList.Builder<>();
            runResult.getOutputs().stream().forEach(workloadOutput -> {
                switch (workloadOutput.getOutputType()) {
                    case TYPED_RESULT:
                        TypedOutput typedOutput = (TypedOutput) workloadOutput;
                        typedOutputs.add(typedOutput);
                        break;
                    case TIME_SERIES:
                        TimeSeriesOutput series = (TimeSeriesOutput) workloadOutput;
                        // The name is lowercased, and any name containing "fps" is replaced by the
                        // standard FpsSeriesKey name.
                        String seriesName = series.getOutputName().toLowerCase();
                        if (seriesName.contains("fps")) {
                            seriesName = new FpsSeriesKey().getName();
                            // demo workloads get no fps series
                            if (workload.isDemo()) {
                                // This break leaves the switch, so the fps series of a demo
                                // workload is dropped entirely.
                                break;
                            }
                        }
                        if (seriesName.toLowerCase().contains("simulation time")) {
                            // Series whose name contains "simulation time" are dropped rather than
                            // sent to monitoring.
                            break;
                        }

                        if (workload.getType().equals(WorkloadType.VR_BENCHMARK_ORANGE_ROOM_DESKTOP)
                                || workload.getType().equals(WorkloadType.VR_BENCHMARK_BLUE_ROOM_DESKTOP)
                                || workload.getType().equals(WorkloadType.VR_EXPERIENCE_ORANGE_ROOM_DESKTOP)
                                || workload.getType().equals(WorkloadType.VR_EXPERIENCE_BLUE_ROOM_DESKTOP)) {
                            double[] newValues = new double[series.getValues().length];
                            for (int i = 0; i < series.getValues().length; i++) {
                                // Adds one millisecond to each frame time. For 90 fps the frame
                                // time is 1/90 = 0.011111 s, plus 0.001 gives 0.012111 s, and
                                // 1/0.012111 is about 82.57 fps. A value of 0 stays 0, because
                                // 1/0.0 is infinity.
                                newValues[i] = 1 / ((1 / series.getValues()[i]) + 0.001);
                            }
                            series.setValues(newValues);
                        }


                        // The stress-test check matches on the enum's string form, so any test and
                        // preset type whose name contains _STRESS_TEST qualifies.
                        if (testAndPresetType.toString().toUpperCase().contains("_STRESS_TEST"))    {
                            //
                            // Stress test has multiple test loops that need an average-of-averages fps representation after each loop
                            //
                            TimeSeriesImpl averageSeries = new TimeSeriesImpl(seriesName, "fps");
                            TimeSeriesImpl prunedFps = new TimeSeriesImpl(seriesName, "fps");

                            double times[] = series.getTimes();
                            double values[] = series.getValues();

                            //
                            // Calculate a vector with frame rate averages as plot points for each loop separately.
                            //
                            for (int i = 0; i < times.length; i++) {
                                double time = times[i];
                                double value = values[i];
                                if (value == -1 || i+1 ==  times.length) {
                                    calculateAverageOverSeries(averageSeries, prunedFps);
                                    prunedFps.reset();
                                } else {
                                    prunedFps.addPoint(time, value);
                                }
                            }

                            //
                            // Create the new fps time series
                            //
                            FpsSeriesKey seriesAvgFpsPerLoop = new FpsSeriesKey(new SamplingInfo(SamplingInfoTypeEnum.UNKNOWN), DataSourceType.BENCHMARK, VariableType.FRAMES_PER_SECOND_AVG_PER_LOOP);
                            // The per-loop average goes into its own
                            // FRAMES_PER_SECOND_AVG_PER_LOOP series. The raw series is still added
                            // below, so a stress test contributes both.
                            TimeSeriesImpl timeSeriesAvgFpsPerLoop = new TimeSeriesImpl(seriesAvgFpsPerLoop.getName(), seriesAvgFpsPerLoop.getSeriesUnit().toString());

                            timeSeriesAvgFpsPerLoop.addPoints(averageSeries.getTimes(), averageSeries.getValues());
                            // Shifts the loop times from workload-relative to benchmark-relative,
                            // matching the other series.
                            timeSeriesAvgFpsPerLoop.offsetTime(offsetSeconds);
                            monitoring.addTimeSeries(timeSeriesAvgFpsPerLoop);
                        }


                        // Every series that was not dropped above, fps included, is added with the
                        // same offset.
                        TimeSeriesImpl timeSeries = new TimeSeriesImpl(seriesName, series.getUnit());
                        timeSeries.addPoints(series.getTimes(), series.getValues());
                        timeSeries.offsetTime(offsetSeconds);

                        monitoring.addTimeSeries(timeSeries);
                        break;
                }
            });
            // The second pass handles events, device data, instruction set and windowed mode. It
            // reads the workload after the first pass has finished.
            runResult.getOutputs().stream().forEach(workloadOutput -> {
                switch (workloadOutput.getOutputType()) {
                    case EVENT:
                        EventOutput output = (EventOutput) workloadOutput;

                        // Event times are in milliseconds, except for the VRMark latency workloads
                        // which report them in seconds.
                        double eventDivider = 1000;
                        if (workload.getType() == WorkloadType.VRMARK_LATENCY_DISPLAY_DEFAULT
                                || workload.getType() == WorkloadType.VRMARK_LATENCY_OCULUS_VR_DEFAULT
                                || workload.getType() == WorkloadType.VRMARK_LATENCY_VR_DEFAULT) {
                            eventDivider = 1.0;
                        }

                        // A marker time is the offset plus the reported time. With offset 12.345 s
                        // and 2500 ms it lands at 12.345 + 2.5 = 14.845 s, or at 2512.345 s for a
                        // latency workload whose divider is 1.
                        if (output.getEventType() == EventOutput.EventOutputType.MARKER) {
                            EventMarkerOutput markerOutput = (EventMarkerOutput) workloadOutput;
                            monitoring.addEvent(new Event(BenchmarkEventType.WORKLOAD_EVENT, // event
                                            workload.getParentWorkload().getType(), // set type
                                            workload.getType(), // workload type
                                            0, // set index, we don't know this
                                            0, // loop index, we don't know this
                                            markerOutput.getOutputName() // name
                                    ),
                                    offsetSeconds + (markerOutput.getMsSinceStart() / eventDivider));
                        } else if (output.getEventType() == EventOutput.EventOutputType.INDICATORS) {
                            EventIndicatorsOutput indicatorsOutput = (EventIndicatorsOutput) workloadOutput;
                            Double[] msSinceStart = indicatorsOutput.getMsSinceStart();
                            // Adds one singular INDICATOR event for each reported time, passing
                            // that time as given.
                            for (double time : msSinceStart) {
                                monitoring.addSingularEvent(new Event(BenchmarkEventType.INDICATOR, // event
                                                workload.getParentWorkload().getType(), // set type
                                                workload.getType(), // workload type
                                                0, // set index, we don't know this
                                                0, // loop index, we don't know this
                                                indicatorsOutput.getOutputName() // name
                                        ),
                                        time);
                            }
                        } else if (output.getEventType() == EventOutput.EventOutputType.RANGE) {
                            // A range becomes two singular events, RANGE_START and RANGE_END, each
                            // placed with the same offset and divider rule as markers.
                            EventRangeOutput rangeOutput = (EventRangeOutput) workloadOutput;
                            monitoring.addSingularEvent(new Event(BenchmarkEventType.RANGE_START, // event
                                                    workload.getParentWorkload().getType(), // set type
                                                    workload.getType(), // workload type
                                                    0, // set index, we don't know this
                                                    0, // loop index, we don't know this
                                                    rangeOutput.getOutputName() // name
                                            ),
                                    offsetSeconds + (rangeOutput.getMsStartTime() / eventDivider));
                            monitoring.addSingularEvent(new Event(BenchmarkEventType.RANGE_END, // event
                                            workload.getParentWorkload().getType(), // set type
                                            workload.getType(), // workload type
                                            0, // set index, we don't know this
                                            0, // loop index, we don't know this
                                            rangeOutput.getOutputName() // name
                                    ),
                                    offsetSeconds + (rangeOutput.getMsEndTime() / eventDivider));
                        }
                        break;
                    case DEVICE_SELECTION:
                        DeviceSelectionOutput deviceSelectionOutput = (DeviceSelectionOutput) workloadOutput;
                        // A device can be both kinds, in which case both OpenCL settings are
                        // stored under the same name. addDeviceSetting is called directly on this,
                        // so it runs on the same thread, and the monitor this thread already holds
                        // is re-entered.
                        if (deviceSelectionOutput.isOpenCl11Device()) {
                            addDeviceSetting(new ConcreteSetting(SettingType.OPENCL_11_DEVICE, deviceSelectionOutput.getName()));
                        }
                        if (deviceSelectionOutput.isOpenCl12Device()) {
                            addDeviceSetting(new ConcreteSetting(SettingType.OPENCL_12_DEVICE, deviceSelectionOutput.getName()));
                        }
                        break;
                    case DEVICE_INFO:
                        DeviceInfoOutput deviceInfoOutput = (DeviceInfoOutput) workloadOutput;
                        // Unlike device selection, device info settings go on the workload, not on
                        // the run state.
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_API, deviceInfoOutput.getApi()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_NAME, deviceInfoOutput.getName()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_REFRESH_RATE, deviceInfoOutput
                                .getRefreshRate()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_MODEL_NUMBER, deviceInfoOutput
                                .getModelNumber()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_MANUFACTURER_NAME, deviceInfoOutput
                                .getManufacturerName()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_VENDOR_ID, deviceInfoOutput
                                .getVendorId()));
                        workload.setSetting(new ConcreteSetting(SettingType.DEVICE_FIRMWARE_VERSION, deviceInfoOutput
                                .getFirmwareVersion()));
                        break;
                    case INSTRUCTION_SET:
                        InstructionSetOutput instructionSetOutput = (InstructionSetOutput) workloadOutput;
                        // The instruction set becomes a workload output in the list that is set on
                        // the result at the end.
                        outputBuilder.add(new com.nornetec.arielle.model.WorkloadOutput(OutputItemType.CPU_INSTRUCTION_SET, instructionSetOutput
                                .getInstructionSet()));
                        break;
                    case WINDOWED_MODE:
                        // running in windowed mode invalidates the result unless the workload allows it
                        WindowedModeOutput windowedModeOutput = (WindowedModeOutput) workloadOutput;
                        if (windowedModeOutput.getWindowOutputBooleanValue()) {
                            if (!isAllowedToBeWindowed(workload)) {
                                // This overrides the status chosen from the runner status, so a
                                // successful workload that is not allowed to be windowed is
                                // reported as CANCEL.
                                workloadResult.setErrorMessage("Workload appears to be running in Windowed mode, this invalidates this result");
                                workloadResult.setStatus(Status.CANCEL);
                            }
                        }
                        break;
                }
            });
            // Exactly one typed output becomes the primary result with its checksum, a null
            // checksum becoming "". Zero or several typed outputs take the loop below, and zero
            // leaves the result without result items.
            if (typedOutputs.size() == 1) {
                TypedOutput typedOutput = typedOutputs.get(0);
                workloadResult.setPrimaryResultItem(new TypedWorkloadResultItem(
                        typedOutput.getResultType(),
                        typedOutput.getValue(),
                        typedOutput.getDeviation(),
                        Status.OK,
                        null
                ));
                Optional<String> checksum = Optional.ofNullable(typedOutput.getCheckSum());
                workloadResult.setChecksum(checksum.orElse(""));
                // check for warning
                if (typedOutput.getWarning() != null && !typedOutput.getWarning().isEmpty()) {
                    workloadResult.setWarningMessage(typedOutput.getWarning());
                }
                // check for vendor
                if (typedOutput.getVendor() !=null) {
                    workload.setSetting(new ConcreteSetting(SettingType.VENDOR, typedOutput.getVendor()));
                }
                // check USED_SECONDARY_COMMAND_BUFFERS flag
                if(typedOutput.getUsedSecondaryCommandBuffers() != null) {
                    workload.setSetting(new ConcreteSetting(SettingType.USED_SECONDARY_COMMAND_BUFFERS, typedOutput.getUsedSecondaryCommandBuffers()));
                }
            } else {
                for (TypedOutput typedOutput : typedOutputs) {
                    // A cancelled workload keeps its secondary items, but with value 0.
                    double value = status == Status.CANCEL? 0 : typedOutput.getValue();
                    workloadResult.addSecondaryResultItem(new TypedWorkloadResultItem(
                            typedOutput.getResultType(),
                            value,
                            typedOutput.getDeviation(),
                            Status.OK,
                            null
                    ));
                    // check for warning
                    if (typedOutput.getWarning() != null && !typedOutput.getWarning().isEmpty()) {
                        workloadResult.setWarningMessage(typedOutput.getWarning());
                    }
                    // check for vendor
                    if (typedOutput.getVendor() !=null) {
                        workload.setSetting(new ConcreteSetting(SettingType.VENDOR, typedOutput.getVendor()));
                    }
                    // check USED_SECONDARY_COMMAND_BUFFERS flag
                    if(typedOutput.getUsedSecondaryCommandBuffers() != null) {
                        workload.setSetting(new ConcreteSetting(SettingType.USED_SECONDARY_COMMAND_BUFFERS, typedOutput.getUsedSecondaryCommandBuffers()));
                    }
                }
            }
            // The result is published as latestResult only after all outputs are applied, so
            // workloadResultAvailable sees the final status.
            workloadResult.setOutputs(outputBuilder.build());
            latestResult = workloadResult;
            workload.addResult(workloadResult);
        }
    }

    /**
     * Averages the points from 3 s after the segment start to 3 s before its end. For a segment
     * from 0 to 20 s, only points from 3 to 17 s count. A segment shorter than 6 s has an empty
     * window and gets average 0.
     */
    private void calculateAverageOverSeries(TimeSeriesImpl averageSeries, TimeSeriesImpl series) {
        final double skipSecondsForAverage = 3; // skip this many seconds from beginning and from the end of run
        final double skipSecondsForGraph = 0;  // don't skip this many seconds from beginning and from the end of run
        final double firstAllowedTime = series.getStartTime() + skipSecondsForAverage;
        final double lastAllowedTime = series.getEndTime() - skipSecondsForAverage;
        final double firstGraphTime = series.getStartTime() + skipSecondsForGraph;
        final double lastGraphTime = series.getEndTime() - skipSecondsForGraph;

        double sum = 0.0;
        int count = 0;
        for (Pair<Double, Double> point : series) {
            double time = point.first;
            double value = point.second;
            if (time >= firstAllowedTime && time <= lastAllowedTime) {
                sum += value;
                count++;
            }
        }
        final double average = count != 0 ? sum / count : 0.0;

        // Each segment is drawn as a flat line over its full span, because the graph skip is 0.
        // The NaN point 1 ms later breaks the line so consecutive loops are not joined.
        averageSeries.addPoint(firstGraphTime, average);
        averageSeries.addPoint(lastGraphTime, average);
        averageSeries.addPoint(lastGraphTime + 0.001, Double.NaN);
    }

    private BmRunExecutionState getExecutionState() {
        return runState.getBmRunExecutionState();
    }

    @Async
    synchronized public void addDeviceSetting(ConcreteSetting setting) {
        runState.setSetting(setting);
    }

    @Override
    @Async
    synchronized public void waitServicesAfterWorkload() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.SERVICES_COMPLETED);
    }

    /**
     * Intentionally left empty.
     */
    @Override
    @Async
    synchronized public void workloadStarted() {

    }

    /**
     * Chooses the next trigger from latestResult and then removes leftover temporary result files.
     * A missing result counts as neither ok nor cancel.
     */
    @Override
    @Async
    synchronized public void workloadResultAvailable() {
        Status status = latestResult == null ? Status.RESULT_MISSING : latestResult.getStatus();
        boolean ok = latestResult != null && status.isOk();
        boolean cancel = latestResult != null && status.isCancel();

        // A cancel is recorded as a run error in every branch, including on the last workload.
        if (cancel) {
            runState.addRunError(new BenchmarkRunError(status, latestResult.getErrorMessage()));
        }
        // With 3 workloads, index 2 completes the pass directly, skipping the ok and error checks
        // and the temporary-file cleanup. With a single workload, index 0 still takes the else
        // branch.
        if (getExecutionState().getCurrentWorkloadIndex() == runState.getWorkloadCount() - 1 && runState.getWorkloadCount() > 1) {
            // this is the last workload and there are more than one, thus this is a pass
            stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.PASS_COMPLETED);
        } else {
            int workloadIndex = getExecutionState().getCurrentWorkloadIndex();
            Workload workload = runState.findByIndex(workloadIndex);
            // ALLOW_FAIL on the workload, or SKIP_WORKLOAD run mode, lets a failed or missing
            // result advance like a success.
            boolean allowedToFail = workload.getBooleanSetting(SettingType.ALLOW_FAIL, false)
                    || BenchmarkRunUtil.getBenchmarkRunMode() == BenchmarkRunMode.SKIP_WORKLOAD;

            if (cancel) {
                stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.USER_CANCEL);
            } else if (!ok && !allowedToFail) {

                String errorMessage = latestResult == null ? "Result missing" : latestResult.getErrorMessage();
                runState.addRunError(new BenchmarkRunError(status, errorMessage));

                stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.ERROR_RECORDED);
            } else {
                // Cleared so that a later workload with no result reports RESULT_MISSING instead
                // of reusing this one.
                latestResult = null;
                // incrementCurrentWorkloadIndex returns the execution state that is stored back,
                // and the next workload is picked up from it.
                runState.setBmRunExecutionState(getExecutionState().incrementCurrentWorkloadIndex());
                stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.RUN_NEXT_WORKLOAD);
            }

            // delete remaining temporary result after every workload
            Path dirPath = Paths.get(ApplicationData.getLocalAppData(), "UL", ApplicationData.getProduct().getName());
            // Runs after the trigger has fired, in all three branches. A missing directory or a
            // failed delete throws IOException, which is logged, and any files not yet reached
            // stay in place.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath)) {
                for (Path file : stream) {
                    if (file.getFileName().toString().endsWith(".tempresult")) {
                        Files.delete(file);
                    }
                }
            } catch (IOException e) {
                log.error("unable to delete temporary workload result, continuing with run", e);
            }
        }
    }

    @Override
    @Async
    synchronized public void passCompleted() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.PASS_COMPLETED);
    }

    @Override
    @Async
    synchronized public void finalizeBenchmarkResult() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.BENCHMARK_COMPLETED);
    }

    @Override
    @Async
    synchronized public void benchmarkCompleted() {
        // Tagged with currentWorkload, which still holds the last workload run. It is skipped if
        // no workload ever started.
        addEvent(BenchmarkEventType.END_WORKLOAD_WORK);
        // The hardware series are collected relative to benchmarkStartTime and merged into
        // monitoring before completion is published.
        ImmutableList<TimeSeries> timeSeries = systemInfoService.stopMonitoring(benchmarkStartTime);
        monitoring.addAllTimeSeries(timeSeries);
        publisher.publishEvent(new BenchmarkRunEvent(this, BenchmarkRunEvent.BenchmarkEventType.BENCHMARK_COMPLETED));
    }

    /**
     * Unlike the runner's workload events, these events carry the real set and loop indices, and
     * they are timed by getRunTime.
     */
    private void addEvent(BenchmarkEventType event) {
        if (currentWorkload == null) {
            return;
        }
        int setIndex = runState.getBmRunExecutionState().getCurrentWorkloadIndex();
        int repeatIndex = runState.getBmRunExecutionState().getLoopingCounter();
        monitoring.addEvent(new Event(event, // event
                        currentWorkload.getParentWorkload().getType(), // set type
                        currentWorkload.getType(), // workload type
                        setIndex, // set index
                        repeatIndex // loop index
                ),
                getRunTime());
    }

    /**
     * Return the elapsed benchmark run time in seconds.
     *
     * @return The elapsed run time in seconds.
     */
    public double getRunTime() {
        // Uses the monotonic nanoTime, so 2.5e9 ns since the start gives 2.5 s. Before
        // beforeFirstWorkload runs, the start is 0.
        return (System.nanoTime() - benchmarkStartNanos) / 1E9;
    }

    @Override
    @Async
    synchronized public void waitBenchmarkPreconditions() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.PRECONDITIONS_COMPLETED);
    }

    @Override
    @Async
    synchronized public void initializeBenchmark() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.INITIALIZE_COMPLETED);
    }

    @Override
    @Async
    synchronized public void workloadError() {
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.ERROR_RECORDED);
    }

    @Override
    @Async
    synchronized public void installDlc() {
        // Always reports that there is nothing to install.
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.NOTHING_TO_INSTALL);
    }

    @Override
    @Async
    synchronized public void startBenchmark(boolean useHardwareMonitoring, BenchmarkRunUtil.BenchmarkRunProgress broadcastProgress) {
        // Both fields are stored before START_BENCHMARK is fired, because beforeFirstWorkload
        // reads them.
        this.broadcastProgress = broadcastProgress;
        this.hardwareMonitoringEnabled = useHardwareMonitoring;
        // BENCHMARK_STARTED is published before the first trigger is fired.
        publisher.publishEvent(new BenchmarkRunEvent(this, BenchmarkRunEvent.BenchmarkEventType.BENCHMARK_STARTED));
        stateMachine.fire(BenchmarkFsmFactory.BenchmarkTrigger.START_BENCHMARK);
    }

    @Async
    private synchronized boolean isAllowedToBeWindowed(Workload workload) {
        // IS_WINDOWED takes precedence over ENABLE_WINDOW_MODE, and with neither setting present
        // windowed mode is not allowed.
        return workload.getSettingByType(SettingType.IS_WINDOWED) != null ? workload
                .getSettingByType(SettingType.IS_WINDOWED)
                .getBooleanValue() :
                workload.getSettingByType(SettingType.ENABLE_WINDOW_MODE) != null ? workload
                        .getSettingByType(SettingType.ENABLE_WINDOW_MODE)
                        .getBooleanValue() :
                        false;
    }

}
