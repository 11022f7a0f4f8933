/*
 * Runs a named benchmark test for a websocket request and routes its result. The test is resolved
 * from the path, and a license problem in the current product state stops the run. Otherwise run
 * options (system-info scan, hardware monitoring, looping) are derived from the request's nested
 * "settings" map. That map and the request parameters are changed in place before
 * benchmarkRunUtil.runBenchmark is called once, or repeatedly when looping. The last result file
 * is then opened, deleted or reported, and runner errors are broadcast through runErrors or
 * runErrorsAcceptCancel.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.model.state.BenchmarkProblem;
import com.nornetec.choros.model.state.BenchmarkTestState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.type.BenchmarkRunMode;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.monitoring.MonitoringService;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.google.common.collect.ImmutableList;

import fi.iki.elonen.NanoWebSocketServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BenchmarkRunApi extends BaseApi {
    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private ResultStorageApi resultStorageApi;

    @Autowired
    private LicenseKeyService licenseKeyService;

    @Autowired
    private BenchmarkRunUtil benchmarkRunUtil;

    @Autowired
    private ChopsApi chopsApi;

    @Autowired
    private ProductStateService productStateService;

    @PostConstruct
    public void registerApis() {
        // Binds runTest to a path with one text segment, read back as the "testName" path
        // parameter.
        addApi(this::runTest, "/{testName:text}");
    }

    /**
     * Returns early once a run has been handled or the loop-count check fails. After the license
     * refusal or a caught exception, control falls through to badRequest, so the socket gets an
     * error broadcast and a bad-request reply.
     */
    public void runTest(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        String testName = (String) pathParams.get("testName");
        TestAndPresetType testAndPresetType = TestDb.getTestByJavaConstantName(testName);
        // The product state, including each test's problems and flags, is derived from the current
        // state of the chops client.
        ProductState productState = productStateService.getProductState(chopsApi.getChopsClient().getState());
        BenchmarkTestState benchmark = productState.findFirstBenchmarkForTest(testAndPresetType);
        if (benchmark.getProblems().contains(BenchmarkProblem.ADVANCED_LICENSE_REQUIRED)) {
            broadcastError("RUN_FAILED_PERMISSIONS_NOT_MET");
        } else {
            log.info("starting benchmark {}", testAndPresetType);
            log.trace("path parameters {}", JsonUtil.serializeObjectToPrettyJsonString(pathParams));
            log.trace("request parameters {}", JsonUtil.serializeObjectToPrettyJsonString(request.getParameters()));
            // Any base log path sent by the client is overwritten with the default one before the
            // runner sees the parameters.
            request.getParameters().put(SettingType.BASE_LOG_PATH.getName(), ApplicationData.getDefaultBaseLogPath().getAbsolutePath());
            boolean runningVrTeaser = false;
            // The VR teaser case applies only when the product is DM and the test is in one of the
            // four VR families.
            if (ApplicationData.getProduct() == Product.DM) {
                runningVrTeaser = testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.VR_PERFORMANCE_ORANGE_ROOM
                        || testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.VR_PERFORMANCE_BLUE_ROOM
                        || testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.VR_TEASER
                        || testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.VR_PERFORMANCE;
            }

            boolean runningNoResult = benchmark.getFlags().contains(DlcProvidedTestFlag.NO_RESULT);
            // A run counts as an image-quality-tool run when the settings carry any value for
            // FRAME_OUTPUT_FILE_NAME.
            boolean imageQualityTool = getStringSetting(request.getParameters(), SettingType.FRAME_OUTPUT_FILE_NAME, null) != null;
            // Both options default to true when the setting is absent or not a Boolean. Either is
            // forced off for VR teaser, image quality tool and no-result runs.
            boolean useSystemInfo = getBooleanSetting(request.getParameters(), SettingType.SCAN_SYSTEM_INFO, true) && !runningVrTeaser && !imageQualityTool && !runningNoResult;
            boolean useHardwareMonitoring = getBooleanSetting(request.getParameters(), SettingType.HARDWARE_MONITORING, true) && !runningVrTeaser && !imageQualityTool && !runningNoResult;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> settings = (Map<String, Object>) request.getParameters().get("settings");
                // Must run before runBenchmark: it sets the static run mode and removes TEST_RUN
                // from the settings the runner will read.
                checkIfTestRun(settings);
                @SuppressWarnings("unchecked")
                List<String> workloads = (List<String>) request.getParameters().get("workloads");
                if (workloads == null) {
                    workloads = new ArrayList<>();
                }
                boolean timeSpyLooping = isTimeSpyLooping(testAndPresetType, settings);
                boolean singleWorkload = workloads.size() == 1;
                // Looping comes from IS_LOOPING_ENABLED when that key is present in settings,
                // otherwise from LOOP. LOOP_COUNT falls back to -1 when missing or not an Integer,
                // which skips the stress-test check below.
                boolean loopRequested = isLoopRequested(request, false);
                int loopCount = getIntegerSetting(request.getParameters(), SettingType.LOOP_COUNT, -1);
                // In loop mode every pass runs without hardware monitoring or a system-info scan.
                if (loopRequested) {
                    useHardwareMonitoring = false;
                    useSystemInfo = false;
                }
                // Only the settings map is changed here, not the flags already computed. Example:
                // loop requested with two workloads in a non-Time Spy test removes LOOP and
                // LOOP_COUNT. Time Spy looping with two workloads, or with a single TIME_SPY_CPU
                // workload, removes IS_LOOPING_ENABLED instead, so the runner sees no looping
                // while this method drives the passes.
                if ((loopRequested && !singleWorkload) || timeSpyLooping) {
                    log.trace("running multiple workloads in loop mode");
                    boolean timeSpyCpuOnly = (singleWorkload) ? isTimeSpyCpuOnly(workloads) : false;
                    if (!timeSpyLooping && !timeSpyCpuOnly) {
                        settings.remove("LOOP");
                        settings.remove("LOOP_COUNT");
                    } else if ((timeSpyLooping && !loopRequested) || (timeSpyLooping && !singleWorkload) || timeSpyCpuOnly) {
                        settings.remove(SettingType.IS_LOOPING_ENABLED.name());
                    }
                }
                // The license gate applies only to non-loop runs asking for more than one pass.
                // Example: with an ADVANCED license and a default LOOP_COUNT of 20, a request for
                // 20 passes and one for 5 passes is refused. Here loopRequested is always false.
                if (!loopRequested && loopCount > 1) {
                    int defaultSettingLoopCount = getIntegerDefaultSettings(testAndPresetType, SettingType.LOOP_COUNT, 1);
                    if (!validLoopcountForStressTest(testAndPresetType.getBenchmarkTestFamily(), loopRequested, loopCount, defaultSettingLoopCount)) {
                        broadcastError("STRESS_TEST_LOOP_COUNT_ERROR_VALUE");
                        broadcastProgressCompleted();
                        return;
                    }
                }
                // workloadNumber counts passes from 1. currentWorkload is the index of the next
                // workload to run in Time Spy looping and wraps to 0.
                int workloadNumber = 0;
                int currentWorkload = 0;
                Pair<Status, File> writtenFile = null;
                // Without looping this runs once. A looping run ends when a pass returns a non-OK
                // status or no result file.
                do {
                    workloadNumber++;
                    if (timeSpyLooping) {
                        // Each Time Spy pass runs exactly one workload. Example: workloads [A, B]
                        // run as [A], then [B], then [A] again until a pass stops the loop.
                        request.getParameters().replace("workloads", Arrays.asList(workloads.get(currentWorkload)));
                    }
                    // Only the first pass may scan system info. For VR teaser runs, runner errors
                    // are handled by the variant that stays silent on CANCEL.
                    writtenFile = benchmarkRunUtil.runBenchmark(testAndPresetType, request.getParameters(), (workloadNumber > 1) ? false : useSystemInfo, useHardwareMonitoring, this::broadcastProgress, this::broadcastProgressCompleted, (runningVrTeaser ? this::runErrorsAcceptCancel : this::runErrors));

                    currentWorkload++;
                    if (currentWorkload >= workloads.size()) {
                        currentWorkload = 0;
                    }
                    // The loop stops on a missing result, a missing file, or any status other than
                    // OK. Otherwise the loop condition below repeats it.
                    if (writtenFile == null || writtenFile.second == null) {
                        break;
                    } else {
                        if (writtenFile.first != Status.OK) {
                            break;
                        } else {
                            try {
                                // In Time Spy looping each successful pass's file is discarded,
                                // with deletion deferred to JVM exit if an immediate delete fails.
                                // A file from a failing pass is kept, since the break comes first.
                                if (timeSpyLooping) {
                                    if (!writtenFile.getSecond().delete()) {
                                        writtenFile.getSecond().deleteOnExit();
                                    }
                                }
                            } catch (Exception e) {
                                log.error("Could not delete result file {}", writtenFile.getSecond().getName());
                            }
                        }
                    }
                } while (loopRequested || timeSpyLooping);

                // writtenFile now holds the last pass's result. Its file is used even when its
                // status was not OK.
                if (writtenFile != null && writtenFile.second != null) {
                    // A VR teaser result is discarded, and the client is told to open the teasers.
                    if (runningVrTeaser) {
                        if (!writtenFile.second.delete()) {
                            log.warn("could not delete vr teaser result file");
                        }
                        jsonResult(socket, 0L, ChorosMessageType.OPEN_TEASERS);
                    } else if (runningNoResult) {
                        if (!writtenFile.second.delete()) {
                            log.warn("could not delete result file");
                        }
                        jsonResult(socket, 0L, ChorosMessageType.WORKLOAD_CANCEL, request.getParameters().get("currentUiViews"));
                    } else if (!imageQualityTool) {
                        resultStorageApi.openResult(socket, writtenFile.second);
                    }
                } else {
                    broadcastError("COULD_NOT_WRITE_RESULT_FILE");
                    broadcastProgressCompleted();
                }
                return;
            } catch (Exception e) {
                broadcastError("FAILED_TO_RUN_BENCHMARK", e);
                broadcastProgressCompleted();
                log.error("unable to open result", e);
            }
        }
        badRequest(socket);
    }

    /**
     * Returns true only for a list of at most one entry whose single workload name contains
     * "TIME_SPY_CPU". An empty list gives false.
     */
    private boolean isTimeSpyCpuOnly(List<String> workloads) {
        if (workloads.size() > 1) {
            return false;
        } else {
            for (String workload : workloads) {
                if (workload.contains("TIME_SPY_CPU")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The presence of IS_LOOPING_ENABLED takes precedence over LOOP even when its value is not a
     * Boolean, in which case defaultValue is returned. Other exceptions drop through to the LOOP
     * lookup.
     */
    private boolean isLoopRequested(final SocketRequest request, final boolean defaultValue) {
        final Object settings = request.getParameters().get("settings");
        if (settings instanceof Map) {
            try {
                @SuppressWarnings("unchecked")
                final Map<String, Object> settingsMap = (Map<String, Object>) settings;
                if (settingsMap.containsKey(SettingType.IS_LOOPING_ENABLED.toString())) {
                    return getBooleanSetting(request.getParameters(), SettingType.IS_LOOPING_ENABLED, defaultValue);
                }
            } catch (ClassCastException cx) {
                log.error("settings parameter is not a map");
                return false;
            } catch (Exception e) {
                log.error("Oops could not read that setting {}", e);
            }
        }

        return getBooleanSetting(request.getParameters(), SettingType.LOOP, defaultValue);
    }

    /**
     * True only for the TIME_SPY family when settings holds IS_LOOPING_ENABLED mapped to true. The
     * value is unboxed directly as a boolean.
     */
    private boolean isTimeSpyLooping(TestAndPresetType testAndPresetType, Map<String, Object> settings) {
        boolean timeSpyLooping = false;
        if (testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.TIME_SPY) {
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                if (entry.getKey().equals(SettingType.IS_LOOPING_ENABLED.name())) {
                    timeSpyLooping = (boolean) entry.getValue();
                }
            }
        }
        return timeSpyLooping;
    }

    /**
     * Always resets the static run mode to NORMAL first, so a previous run's mode never carries
     * over. An application-level test run wins and leaves TEST_RUN in settings. Otherwise TEST_RUN
     * is matched case-insensitively against "TRUE" and then removed.
     */
    private void checkIfTestRun(Map<String, Object> settings) {
        BenchmarkRunUtil.setBenchmarkRunMode(BenchmarkRunMode.NORMAL);
        if (ApplicationData.isTestRun()) {
            BenchmarkRunUtil.setBenchmarkRunMode(BenchmarkRunMode.SKIP_WORKLOAD);
        } else if (settings.containsKey(SettingType.TEST_RUN.name())) {
            String testRunValue = settings.get(SettingType.TEST_RUN.name()).toString();
            if (testRunValue.toUpperCase().equals("TRUE")) {
                BenchmarkRunUtil.setBenchmarkRunMode(BenchmarkRunMode.SKIP_WORKLOAD);
            }
            settings.remove(SettingType.TEST_RUN.name());
        }
    }

    /**
     * The three getters read from the nested "settings" map keyed by the enum's name(). A missing
     * or non-map "settings" entry returns the default.
     */
    private String getStringSetting(final Map<String, Object> parameters, final SettingType settingType, final String defaultValue) {
        final Object settings = parameters.get("settings");
        if (settings instanceof Map) {
            @SuppressWarnings("unchecked")
            final Object value = ((Map<String, Object>) settings).get(settingType.name());
            if (value != null) {
                return value.toString();
            }
        }

        return defaultValue;
    }

    /**
     * Only an actual Boolean counts, so a string "true" yields the default.
     */
    private boolean getBooleanSetting(final Map<String, Object> parameters, final SettingType settingType, final boolean defaultValue) {
        final Object settings = parameters.get("settings");
        if (settings instanceof Map) {
            @SuppressWarnings("unchecked")
            final Object value = ((Map<String, Object>) settings).get(settingType.name());
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }

        return defaultValue;
    }

    /**
     * Only an Integer counts. A Long, Double or numeric string yields the default.
     */
    private int getIntegerSetting(final Map<String, Object> parameters, final SettingType settingType, final int defaultValue) {
        final Object settings = parameters.get("settings");
        if (settings instanceof Map) {
            @SuppressWarnings("unchecked")
            final Object value = ((Map<String, Object>) settings).get(settingType.name());
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }

        return defaultValue;
    }

    /**
     * Every error is logged. Only statuses other than OK and STARTED are broadcast to clients.
     */
    protected void runErrors(ImmutableList<BenchmarkRunError> errors) {
        for (BenchmarkRunError benchmarkRunError : errors) {
            log.error("error {}", benchmarkRunError);
            switch (benchmarkRunError.getStatus()) {
                case OK:
                case STARTED:
                    break;
                default:
                    broadcastError(benchmarkRunError.getStatus().name(), benchmarkRunError.getMessage());
                    break;
            }
        }
    }

    /**
     * Same as runErrors, but a CANCEL status is also not broadcast.
     */
    protected void runErrorsAcceptCancel(ImmutableList<BenchmarkRunError> errors) {
        for (BenchmarkRunError benchmarkRunError : errors) {
            log.error("error {}", benchmarkRunError);
            switch (benchmarkRunError.getStatus()) {
                case OK:
                case STARTED:
                case CANCEL:
                    break;
                default:
                    broadcastError(benchmarkRunError.getStatus().name(), benchmarkRunError.getMessage());
                    break;
            }
        }
    }

    /**
     * Maps the test's license type to permission. BASIC is never allowed. The ADVANCED variants
     * are allowed only when looping or when the count equals the test's default. The professional,
     * site and developer types are always allowed, and any other type is refused.
     */
    private boolean validLoopcountForStressTest(BenchmarkTestFamily benchmarkTestFamily, boolean loopRequested, int loopCount, int defaultSettingLoopCount) {
        LicenseType licenseType = licenseKeyService.getLicenseTypeForTest(benchmarkTestFamily);
        switch (licenseType) {
            case BASIC:
                return false;

            case ADVANCED:
            case ADVANCED_ICFT:
            case ADVANCED_ICFTP:
                if (loopRequested || loopCount == defaultSettingLoopCount) {
                    return true;
                }
                return false;

            case PROFESSIONAL:
            case PROFESSIONAL_ALL:
            case PROFESSIONAL_DATED_ALL:
            case PROFESSIONAL_DATED:
                return true;
            case SITE:
                return true;
            case DEVELOPER:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds a fresh classpath repository on each call and looks up the test definition by the
     * running product, version and test.
     */
    private int getIntegerDefaultSettings(TestAndPresetType testAndPresetType, SettingType settingType, final int defaultValue) {
        BenchmarkTestKey benchmarkTestKey = new BenchmarkTestKey(ApplicationData.getProduct(), ApplicationData.getVersion(),
                testAndPresetType);
        ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository();
        BenchmarkTest benchmarkTest = repository.get(benchmarkTestKey);
        return benchmarkTest.getIntSetting(SettingType.LOOP_COUNT, defaultValue);
    }
}
