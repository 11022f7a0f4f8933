/*
 * Opens zipped benchmark result packages, either from uploaded bytes or from file paths, and keeps
 * the most recently opened package as shared state. Later save, export, graph, validate and submit
 * requests all read that package. Every open goes through one of the two readResult overloads,
 * which replace latestOpenedResultFile and, for disk paths, latestLoadedPath, so an open must come
 * before any of those requests. Graph requests parse the package's monitoring CSV again and turn
 * its series and events into chart points and markers; for DM, times are shifted so that loading
 * gaps disappear. Submitting hands the package to the online service, which later calls
 * resultValidated to classify workload statuses and send the outcome to the requesting socket.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.benchmarkresult.ExportService;
import com.nornetec.arielle.benchmarkresult.impl.BenchmarkResultConfig;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.ui.UiDataBuilder;
import com.nornetec.arielle.monitoring.ui.UiDataParameters;
import com.nornetec.arielle.monitoring.ui.UiDataTypeSimple;
import com.nornetec.arielle.monitoring.ui.UiDataTypeText;
import com.nornetec.arielle.monitoring.ui.UiDataTypes;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.util.Pair;
import com.nornetec.arielle.util.ZipUtil;
import com.nornetec.choros.model.ApiContext;
import com.nornetec.choros.model.EventChartData;
import com.nornetec.choros.model.online.OnlineResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.UrlParameterType;
import com.nornetec.choros.model.online.proxycon.ValidationMessageItem;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResponse;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;
import com.nornetec.choros.model.online.resultvalidation.TestValidationResult;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.resultdb.ChartData;
import com.nornetec.choros.resultdb.HiloChartData;
import com.nornetec.choros.resultdb.ResultService;
import com.nornetec.choros.runner.EventIndicatorsOutput;
import com.nornetec.choros.runner.EventMarkerOutput;
import com.nornetec.choros.runner.EventOutput;
import com.nornetec.choros.runner.EventRangeOutput;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.OnlineService;
import com.nornetec.choros.service.ResultValidationListener;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.steam.service.SteamService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.ParserUtil;
import com.nornetec.izzy.results.UiResult;
import com.nornetec.izzy.results.UiRunResult;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A single Spring bean serves both the HTTP routes and the WebSocket routes, so every field below
 * is shared by all requests and by the asynchronous validation callback.
 */
@Component
public class ResultStorageApi extends BaseApi implements ResultValidationListener {

    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;
    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;
    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;
    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = false;
    private static final int OPTIMAL_DATA_AMOUNT = 250;
    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;
    /**
     * Results of these products are never uploaded; submit answers them at once with a locally
     * built OK validation.
     */
    private static final ImmutableList<Product> DISMISSED_PRODUCTS = ImmutableList.of(
            Product.VRMARK
    );
    /**
     * This list is empty, so containCommonElements with it as the first argument always returns
     * false and no test is dismissed by that check.
     */
    private static final ImmutableList<TestAndPresetType> DISMISSED_TESTS = ImmutableList.of();

    private List<String> markerNamesAdded = new ArrayList<>();

    @Autowired
    private ResultService resultService;
    @Autowired
    private ResultPackageOpenService openService;
    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * Holds the most recently opened package. Every readResult replaces it as soon as openZip
     * succeeds, and save, export, graph, validate, submit and resultValidated all read it. It
     * stays null until the first open; only resultGraph and submit check for that.
     */
    private ResultPackageAsModelsFromZip latestOpenedResultFile;

    @Autowired
    private LicenseKeyService licenseKeyService;

    @Autowired
    private OnlineService onlineService;

    @Autowired
    private ExportService exportService;

    /**
     * Holds a file handed over before the UI is listening. ready() opens it and clears it, but
     * only when the open succeeds.
     */
    private File fileToOpen;

    @Autowired
    SteamService steamService;

    /**
     * Holds the path of the last package opened from disk. It is passed as the package name to
     * openZip and is the base of the export file name. Byte uploads and failed path opens clear
     * it.
     */
    private Path latestLoadedPath;

    /* Signals readiness to receive file open commands. Set when the UI
     * reports it's ready.
     */
    private volatile boolean isReady;
    private volatile Runnable readyTask;

    /**
     * Runs once after injection, so the autowired services exist before any route can be reached.
     * The reference this::loadWithBroadcast picks the (PathParamMap, IHTTPSession) overload
     * because of the target functional type; the File overload is only called directly.
     */
    @PostConstruct
    public void registerApi(){

        addApi(this::load, "/load");
        addApi(this::loadWithBroadcast, "/loadBroadcast");
        addApi(this::loadWithBroadcastPath, "/loadBroadcastPath");
        addApi(this::loadPath, "/loadPath");
        addApi(this::saveResult, "/save");
        addApi(this::exportResult, "/export");
        addApi(this::resultGraph, "/{resultId:integer}/graph");
        addApi(this::validate, "/validate");
        addApi(this::submit, "/submit");
        addApi(this::ready, "/ready");
    }

    /**
     * Handles a form post whose "file" parameter carries the package as Base64 text, optionally
     * inside a data URL. A valid package is answered as OPEN_RESULT in the HTTP response itself,
     * not by broadcast. Otherwise an error is broadcast and the response has no content.
     */
    public NanoHTTPD.Response load(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
        // Cleared before reading, so readResult names the package "userfile.zip" and a later
        // export falls back to "result.xml".
        latestLoadedPath = null;
        try {
            Map<String, String> files = new HashMap<>();
            try {
                // parseBody has to run before getParms so that fields in the POST body are
                // included. A parse failure is only printed, and the lookup below goes on with
                // whatever was parsed.
                session.parseBody(files);
            } catch (IOException | NanoHTTPD.ResponseException e) {
                e.printStackTrace();
            }
            String b64Str = session.getParms().get("file");
            // Keeps only the text after the first comma; for example
            // "data:application/zip;base64,AAAA" becomes "AAAA".
            if (b64Str.startsWith("data:")) {
                b64Str = b64Str.substring(b64Str.indexOf(',') + 1);
            }
            byte[] data = b64Str.getBytes(Charsets.UTF_8);
            // Uses the standard Base64 alphabet, so URL-safe text containing '-' or '_' does not
            // decode here.
            byte[] decodedBytes = Base64.getDecoder().decode(data);
            UiRunResult runResult = readResult(decodedBytes);
            // A package with a test of another product is reported as WRONG_FORMAT, not
            // OPEN_FAILED. readResult has already made it latestOpenedResultFile at this point.
            if(isValid(runResult)) {
                return jsonResult(ChorosMessageType.OPEN_RESULT, 0, runResult);
            } else {
                broadcastError("WRONG_FORMAT");
            }
        } catch (IOException e) {
            broadcastError("OPEN_FAILED");
        }
        return noContent();
    }

    public boolean isReady() {
        // The field is volatile, so threads other than the one that ran ready() see the flag once
        // the UI has reported in.
        return isReady;
    }

    /**
     * WebSocket variant of the path loader. The result goes only to the requesting socket, while
     * progress and errors are broadcast. Catching Exception means a missing or malformed "path"
     * parameter also ends as OPEN_FAILED.
     */
    public void loadPath(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        broadcastProgress("OPENING_RESULT", "ANIMATED");
        try {
            Path path = Paths.get((String) request.getParameters().get("path"));
            jsonResult(socket, 0L, ChorosMessageType.OPEN_RESULT, readResult(path));
        } catch (Exception e) {
            log.error("failed to open file", e);
            broadcastError("OPEN_FAILED");
        }
        // Runs after both success and failure, so the animated progress started above always ends.
        broadcastProgressCompleted();
    }

    /**
     * Opens the zip in memory for the running product. The name argument is the last disk path if
     * one is recorded, otherwise "userfile.zip". latestOpenedResultFile is set before system info
     * is built, so it changes even if that step then fails. Any exception is wrapped in an
     * IOException so callers only handle one type.
     */
    private UiRunResult readResult(byte[] data) throws IOException {
        try {
            ResultPackageAsModelsFromZip models = openService.openZip(ByteSource.wrap(data),
                    ApplicationData.getProduct(),
                    (latestLoadedPath != null) ? latestLoadedPath.toString() : "userfile.zip");
            latestOpenedResultFile = models;
            SystemInfo systemInfo = systemInfoService.getSystemInfo(models.getSystemInfoXml(),
                    models.getRawMonitoringDataModel());
            return new UiRunResult(models.getBenchmarkRunState(), systemInfo,
                    models.getRawMonitoringDataModel());
        } catch(Exception e) {
            throw new IOException("failed to open result", e);
        }
    }

    @Nullable
    private UiRunResult readResult(Path path) throws IOException {
        try {
            ResultPackageAsModelsFromZip models = openService.openZip(Files.asByteSource(path.toFile()),
                    ApplicationData.getProduct(), path.toString());
            latestOpenedResultFile = models;
            SystemInfo systemInfo = systemInfoService.getSystemInfo(models.getSystemInfoXml(),
                    models.getRawMonitoringDataModel());
            final UiRunResult result = new UiRunResult(
                    models.getBenchmarkRunState(),
                    systemInfo,
                    models.getRawMonitoringDataModel());
            latestLoadedPath = path;
            return result;
        } catch(Exception e) {
            latestLoadedPath = null;
            throw new IOException("failed to open result", e);
        }
    }

    /**
     * Streams the original package bytes back as a download named "result.<product name in lower
     * case>-result"; for example, a product named "Demo" gives "result.demo-result". Locale.ROOT
     * keeps the lower-casing the same whatever the default locale is.
     */
    public NanoHTTPD.Response saveResult(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response resp = NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream",
                latestOpenedResultFile.getOriginalStream());
        resp.addHeader("Content-Disposition", String.format("attachment; filename=result.%s-result",
                ApplicationData.getProduct().getName().toLowerCase(Locale.ROOT)));
        // These headers tell clients to revalidate instead of reusing a cached download, because
        // the same route serves whichever package is open.
        resp.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        resp.addHeader("Pragma", "public");
        return resp;
    }

    /**
     * Converts the latest package to XML using the all-tests defaults. The download is named after
     * the last disk file with its final extension removed; for example, "night.run.zip" gives
     * "night.run.xml". Byte uploads keep the name "result.xml".
     */
    public NanoHTTPD.Response exportResult(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
        String suffixFreeName = "result";
        // Copied into a local variable so a concurrent open that clears the field cannot change it
        // between the null check and its use.
        Path latestLoadedPath = this.latestLoadedPath;
        if (latestLoadedPath != null) {
            try {
                Path pathFileName = latestLoadedPath.getFileName();
                // getFileName returns null for a root path; the name is then empty and the
                // download becomes ".xml".
                String fileName = pathFileName == null ? "" : pathFileName.toString();
                suffixFreeName = fileName;
                int indexOfDot = fileName.lastIndexOf('.');
                // A name without a dot is kept whole, and a name such as ".zip" becomes empty.
                if (indexOfDot != -1) {
                    suffixFreeName = suffixFreeName.substring(0, indexOfDot);
                }
            } catch (Exception e) {
                log.trace("export failed", e);
            }
        }
        byte[] bytes = exportService.exportAsXml(ImmutableList.of(latestOpenedResultFile),
                BenchmarkResultConfig.ALL_TESTS_XML_DEFAULTS);
        // A fixed-length response is used because the whole XML is already in memory, unlike the
        // chunked stream in saveResult.
        NanoHTTPD.Response resp = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
        resp.addHeader("Content-Disposition", "attachment; filename=" + suffixFreeName + ".xml");
        resp.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        resp.addHeader("Pragma", "public");
        return resp;
    }

    /**
     * Only records the file; nothing is opened until ready() runs, so a file given at startup
     * waits for the UI. A second call before that replaces the first file.
     */
    public void loadWithBroadcast(File fileToOpen) {
        this.fileToOpen = fileToOpen;
    }

    // Signals that the UI is ready and is listening open broadcasts
    public void ready(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        // The splash screen is only looked up when not headless, because getSplashScreen throws
        // HeadlessException in headless mode.
        SplashScreen splashScreen =
                GraphicsEnvironment.isHeadless() ? null : SplashScreen.getSplashScreen();
        if (splashScreen != null) {
            splashScreen.close();
        }
        // Set before the pending-file checks, so readiness is recorded even when nothing is
        // opened.
        isReady = true;
        if(fileToOpen == null) {
            return;
        }
        // With a BASIC license the pending file is neither opened nor cleared.
        if (licenseKeyService.getOverallLicenseType() == LicenseType.BASIC) {
            return;
        }
        broadcastProgress("OPENING_RESULT", "ANIMATED");
        try {
            UiRunResult runResult = readResult(Paths.get(fileToOpen.toURI()));
            // Cleared only after a successful read, so a failed open leaves the file pending for a
            // later ready() call.
            fileToOpen = null;
            broadcastOpenResult(runResult);
        } catch (Exception e) {
            log.trace("open failed", e);
            broadcastError("OPEN_FAILED");
        }
        broadcastProgressCompleted();
    }

    /**
     * Takes the raw request body as the package and broadcasts the result to every socket. The
     * HTTP reply is always "OK", so clients learn the outcome only from the broadcast messages.
     */
    public NanoHTTPD.Response loadWithBroadcast(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
        broadcastProgress("OPENING_RESULT", "ANIMATED");
        latestLoadedPath = null;
        try {
            // readFully blocks until exactly contentLength bytes arrive and throws EOFException if
            // the stream ends first; that exception is reported as OPEN_FAILED.
            int contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
            InputStream inputStream = session.getInputStream();
            final byte[] data = new byte[contentLength];
            ByteStreams.readFully(inputStream, data);
            UiRunResult runResult = readResult(data);
            broadcastOpenResult(runResult);
        } catch (IOException e) {
            log.trace("open failed", e);
            broadcastError("OPEN_FAILED");
        }
        broadcastProgressCompleted();
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "OK");
    }

    /**
     * Same broadcast flow, but reads the package from the "path" parameter, which also records
     * latestLoadedPath for export naming. Catching Exception turns a missing or malformed path
     * into OPEN_FAILED as well.
     */
    public NanoHTTPD.Response loadWithBroadcastPath(PathParamMap<String, Object> pathParams, NanoHTTPD.IHTTPSession session) {
        broadcastProgress("OPENING_RESULT", "ANIMATED");
        try {
            Path path = Paths.get(session.getParms().get("path"));
            UiRunResult runResult = readResult(path);
            broadcastOpenResult(runResult);
        } catch (Exception e) {
            log.error("failed to open file", e);
            broadcastError("OPEN_FAILED");
        }
        broadcastProgressCompleted();
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "OK");
    }

    /**
     * Shared by the broadcast loaders and by ready(). A result for another product goes out to
     * every socket as WRONG_FORMAT instead of OPEN_RESULT.
     */
    private void broadcastOpenResult(UiRunResult runResult) {
        if(!isValid(runResult)) {
            broadcastError("WRONG_FORMAT");
        } else {
            broadcastJsonResult(0, ChorosMessageType.OPEN_RESULT, runResult);
        }
    }

    /**
     * Returns true when every result's test lists the running product. A run with no results is
     * valid, because the loop never rejects anything.
     */
    private boolean isValid(UiRunResult runResult) {
        for(UiResult uiResult: runResult.getResults()) {
            if(!uiResult.getTestName().getProducts().contains(ApplicationData.getProduct())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a file that is already written and replies only to the given socket. A read failure
     * propagates as an IOException before broadcastProgressCompleted runs.
     */
    public void openResult(NanoWebSocketServer.WebSocket socket, File writtenFile) throws IOException {
        broadcastProgress("OPENING_RESULT", "ANIMATED");
        jsonResult(socket, 0, ChorosMessageType.OPEN_RESULT, readResult(writtenFile.toPath()));
        broadcastProgressCompleted();
    }

    /**
     * Parses the full monitoring CSV of the latest package on every request. It picks the battery
     * chart or the detailed chart from the first explicit test info item. With no open package or
     * no such item it answers badRequest. The resultId path value is only logged.
     */
    public void resultGraph(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        log.trace("requested result graph with index {}", pathParams.integer("resultId"));
        String[] workloads = array(request.getParameters().get("workloads"), "|");
        if (latestOpenedResultFile != null) {
            final BenchmarkRunState runState = latestOpenedResultFile.getBenchmarkRunState();
            final BenchmarkTestInfoItem explicitBenchmarkTestInfoitem = runState.findFirstExplicitBenchmarkTestInfoitem();

            final byte[] monitoringData = latestOpenedResultFile.getMonitoringData();
            log.debug("monitoring data {} bytes", monitoringData.length);
            CsvReader csvReader = new CsvReader(new ByteArrayInputStream(monitoringData));
            MonitoringData monitoringDataModel = null;
            try {
                // A limit of Integer.MAX_VALUE reads every row. A parse failure leaves the model
                // null; the battery builder then returns null, and serializeGraphs produces no
                // graphs.
                monitoringDataModel = csvReader.parseMonitoringData(Integer.MAX_VALUE);
            } catch (IOException e) {
                log.error("failed to read monitoring data", e);
            }
            if (explicitBenchmarkTestInfoitem != null) {
                if(explicitBenchmarkTestInfoitem.getTestAndPresetType().isBattery()) {
                    jsonResult(socket, 0, ChorosMessageType.RESULT_GRAPH, getBatteryResultChartData(runState, monitoringDataModel));
                }
                else {
                    jsonResult(socket, 0, ChorosMessageType.RESULT_GRAPH, getDetailedResultChartData(runState, monitoringDataModel, workloads));
                }
                // Returns right after replying, so badRequest is sent only when no chart was
                // produced.
                return;
            }
        }
        badRequest(socket);
    }

    /**
     * Needs latestOpenedResultFile to be set; validate calls this without checking.
     */
    private String getResultUuidForLatestResult() {
        return getResultUuid(latestOpenedResultFile.getBenchmarkRunState());
    }

    /**
     * The run's BENCHMARK_RUN_ID, else its RESULT_ID, else the first RESULT_ID setting of a set or
     * workload; null when there is none.
     */
    public static String getResultUuid(BenchmarkRunState runState) {
        String resultUuid = null;
        // A missing run state gives null, the same as a run with no id anywhere.
        if(runState == null) {
            log.error("result has no benchmarkrunstate");
            return resultUuid;
        }
        InfoItem findResultId = runState.getApplicationInfo().getInfoItem(InfoItemType.BENCHMARK_RUN_ID);

        if (findResultId == null) {
            findResultId = runState.getApplicationInfo().getInfoItem(InfoItemType.RESULT_ID);
        }

        if (findResultId == null) {
            ImmutableList<WorkloadSet> sets = runState.getSets();

            // Sets are scanned in order, and a set-level RESULT_ID ends the whole search. A
            // workload-level hit only ends the inner loop. Later sets then skip their workloads
            // because resultUuid is no longer null, but a later set's own RESULT_ID setting still
            // replaces the value.
            for (WorkloadSet set : sets) {
                log.trace("searching for resultuuid from set {}", set.getType().getName());
                Setting uuidSetting = set.getSettingByType(SettingType.RESULT_ID);
                if (uuidSetting != null) {
                    resultUuid = uuidSetting.getStringValue();
                    log.trace("found resultuuid {}", resultUuid);
                    break;
                }

                ImmutableList<Workload> workloads = set.getWorkloads();
                if (resultUuid == null) {
                    for(Workload workload: workloads) {
                        log.trace("searching for resultuuid from workload {}", workload);
                        uuidSetting = workload.getSettingByType(SettingType.RESULT_ID);
                        if (uuidSetting != null) {
                            resultUuid = uuidSetting.getStringValue();
                            log.trace("found resultuuid {}", resultUuid);
                            break;
                        }
                    }
                }
            }
        } else {
            // An id found in application info skips the set and workload search entirely.
            resultUuid = findResultId.getValue();
            log.trace("found resultuuid {} from application info", resultUuid);
        }
        return resultUuid;
    }

    /**
     * Checks the result online by UUID only and relays the answer to the socket as
     * RESULT_VALIDATION. Unlike submit, no package bytes are uploaded and the answer comes back
     * synchronously.
     */
    public void validate(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        log.trace("result validation request");

        String resultUuid = getResultUuidForLatestResult();
        if (resultUuid != null) {
            log.trace("validating result {}", resultUuid);
            List<UrlParameter> parameters = Arrays.asList(new UrlParameter(UrlParameterType.RESULT_UUID, resultUuid));

            ResultValidationResult validationResult = onlineService.validateResult(parameters);
            jsonResult(socket, 0, ChorosMessageType.RESULT_VALIDATION, validationResult);
        }
        else {
            log.error("could not get resultUuid from result");
            badRequest(socket);
        }
    }

    /**
     * Returns true as soon as any element of the first list appears in the second. An empty first
     * list always gives false.
     */
    private boolean containCommonElements(ImmutableList<TestAndPresetType> tpts1, ImmutableList<TestAndPresetType> tpts2) {
        boolean containCommon = false;

        for(TestAndPresetType tpt: tpts1) {
            if(tpts2.contains(tpt)) {
                containCommon = true;
                break;
            }
        }

        return containCommon;
    }

    /**
     * Uploads the original package for online validation unless its product or one of its tests is
     * dismissed; dismissed runs get an immediate local OK result. With validation on, the outcome
     * arrives later through resultValidated, with this socket stored in the ApiContext. With
     * validation off, an ERROR-status result is sent at once.
     */
    public void submit(NanoWebSocketServer.WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
        log.trace("result submit request");
        if (latestOpenedResultFile == null) {
            log.error("no open result file!");
            badRequest(socket);
            return;
        }
        // For a product in DISMISSED_PRODUCTS, such as VRMARK, the else branch builds the OK
        // result. DISMISSED_TESTS is empty, so only the product check can send a run there.
        if((!DISMISSED_PRODUCTS.contains(ApplicationData.getProduct())) &&
                (!containCommonElements(DISMISSED_TESTS, latestOpenedResultFile.getBenchmarkRunState().getTests()))) {
            String resultUuid = getResultUuidForLatestResult();
            if (resultUuid == null) {
                log.error("could not get resultUuid from result");
                badRequest(socket);
            } else {
                log.trace("submitting result {}", resultUuid);

                // If the parameters are absent, HIDE_RESULT_ONLINE defaults to false and
                // VALIDATE_RESULT_ONLINE defaults to true.
                boolean hideResult = request.getBooleanParameter("HIDE_RESULT_ONLINE", false);
                boolean validateResult = request.getBooleanParameter("VALIDATE_RESULT_ONLINE", true);

                List<UrlParameter> parameters = new ArrayList<>();
                parameters.add(new UrlParameter(UrlParameterType.RESULT_UUID, resultUuid));
                parameters.add(new UrlParameter(UrlParameterType.HIDE, Boolean.toString(hideResult)));
                // Sends the JVM default locale in its toString form, for example "en_US".
                parameters.add(new UrlParameter(UrlParameterType.LOCALE, Locale.getDefault().toString()));

                if (ApplicationData.isSteamInstallation()) {
                    // The ticket is requested at submit time and only for that installation type.
                    parameters.add(new UrlParameter(UrlParameterType.STEAM_AUTH_TICKET, steamService.getTicket()));
                }
                ResultValidationResult validationResult = null;
                if (validateResult) {
                    // Asynchronous: this object is the listener, so resultValidated receives the
                    // outcome and reads the socket back from the ApiContext. The second ApiContext
                    // argument is null here.
                    onlineService.submitResult(latestOpenedResultFile.getOriginalStream(), parameters, this, new ApiContext(socket, null));
                } else {
                    // Skipping the upload is reported as an ERROR online status, and
                    // checkBenchmarkRunStatus judges the run against that status.
                    validationResult = new ResultValidationResult(new OnlineResult(OnlineStatusType.ERROR, ""), "", "", null);
                    validationResult.checkBenchmarkRunStatus(latestOpenedResultFile.getBenchmarkRunState(), OnlineStatusType.ERROR);
                    jsonResult(socket, 0, ChorosMessageType.RESULT_VALIDATION, validationResult);
                }
            }
        }
        else {
            // Dismissed runs never contact the service and are reported as OK, with null passed as
            // the status to checkBenchmarkRunStatus.
            ResultValidationResult validationResult = new ResultValidationResult(new OnlineResult(OnlineStatusType.OK, ""), "", "", null);
            validationResult.checkBenchmarkRunStatus(latestOpenedResultFile.getBenchmarkRunState(), null);
            jsonResult(socket, 0, ChorosMessageType.RESULT_VALIDATION, validationResult);
        }
    }

    private void writeDebugInfoXml(ZipOutputStream zos) {
        String diString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<settings>\n" +
                "<setting>\n" +
                "<name>skip_file_checks</name>\n" +
                "<value>true</value>\n" +
                "</setting>\n" +
                "<setting>\n" +
                "<name>omit_debug_anomaly</name>\n" +
                "<value>false</value>\n" +
                "</setting>\n" +
                "<setting>\n" +
                "<name>skip_si_tampering_checks</name>\n" +
                "<value>true</value>\n" +
                "</setting>\n" +
                "</settings>";

        try {
            ZipUtil.writeEntry(zos, "DI.xml", ByteSource.wrap(diString.getBytes(Charsets.UTF_8)));
        } catch (IOException ioe) {
            log.error("could not write DI.xml", ioe);
        }
    }

    /**
     * Builds per-pass arrays of score, battery percentage and temperature. Each array has runCount
     * + 1 slots so that pass indexes 0 to runCount fit; for example, runCount 3 gives four slots.
     * Without monitoring data it returns null, and resultGraph sends that as the graph payload.
     */
    private Map<String, Object> getBatteryResultChartData(final BenchmarkRunState runState, final MonitoringData md) {
        int[] testScoresPerPass = new int[runState.getRunCount() + 1];
        int[] batteryLevelsAtPassStart = new int[runState.getRunCount() + 1];
        int[] temperatureLevelsAtPassStart = new int[runState.getRunCount() + 1];

        if(md == null) {
            return null;
        }

        // Get the reported test score for each pass.
        // A later overall single pass result of the same pass overwrites an earlier one
        for (BenchmarkResult r: runState.getResults()){
            ResultType resultType = r.getResultType();

            if(resultType.getResultBaseType().getScoreLevel() == ResultLevelType.TEST_OVERALL_SINGLE_PASS) {
                int pass = r.getPassIndex();
                int value = r.getIntValue();
                testScoresPerPass[pass] = value;
            }
        }

        // Find the starting battery percentage and temp for the test of each pass
        Map<SeriesKey, Series> seriesMap = md.getSeriesMap();
        // Event strings live in their own series under EventSeriesKey.INSTANCE; their repeat index
        // marks where each pass starts.
        Series eventSeries = seriesMap.get(EventSeriesKey.INSTANCE);

        Series batterySeries = findMatchingSeries(VariableType.BATTERY_LEVEL, seriesMap);
        Series temperatureSeries = findMatchingSeries(VariableType.BATTERY_TEMPERATURE, seriesMap);

        // An event with a new, higher repeat index arms collection, and the next sample with both
        // battery and temperature fills the next slot. For example, repeat indexes 0, 0, 1 arm
        // collection twice and fill slots 0 and 1. Slots are filled in order of discovery, not by
        // repeat index.
        boolean collectNextValues = false;
        int lastRepeatIndex = -1;
        int valueIndex = 0;

        if(batterySeries != null && temperatureSeries != null) {
            for (int i = 0; i < md.getSampleCount(); i++) {
                // Checked before this sample's event is read, so the values always come from a
                // sample after the one that armed collection.
                if (collectNextValues) {
                    String battery = batterySeries.getValue(i);
                    String temperature = temperatureSeries.getValue(i);

                    // Make sure we get both values
                    if (battery != null && temperature != null) {
                        collectNextValues = false;
                        // Values are parsed as doubles and truncated toward zero; for example,
                        // "87.9" becomes 87.
                        batteryLevelsAtPassStart[valueIndex] = (int) Double.parseDouble(battery);
                        temperatureLevelsAtPassStart[valueIndex] = (int) Double.parseDouble(temperature);
                        valueIndex++;
                    }
                }

                String value = eventSeries.getValue(i);
                if (value != null) {
                    final Event e = new Event(value);
                    // Negative repeat indexes, and indexes already seen, do not arm collection.
                    if (e.repeatIndex >= 0
                        && e.repeatIndex > lastRepeatIndex) {
                        collectNextValues = true;
                        lastRepeatIndex = e.repeatIndex;
                    }
                }
            }
        }

        final Map<String, Object> chartData = new HashMap<>();

        // findFirstExplicitBenchmarkTestInfoitem is non-null here, because resultGraph calls this
        // method only after checking it.
        chartData.put("type", runState.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType().getBenchmarkTestFamily().name());
        chartData.put("isBattery", true);

        // Scores are wrapped in a one-element array, so the client reads "tests" as a list of
        // series.
        chartData.put("tests", new Object[] { wrapAsSeries("PCMA_WORK", testScoresPerPass) });
        chartData.put("battery", wrapAsSeries("battery_percentage", batteryLevelsAtPassStart));
        chartData.put("temperature", wrapAsSeries("temperature_celsius", temperatureLevelsAtPassStart));

        return chartData;
    }

    // Use the first series in the map with the given variable type
    private Series findMatchingSeries(VariableType variableType, Map<SeriesKey, Series> seriesMap) {
        // Map iteration order decides which series wins when several share the type. When none
        // matches, the result is null, collection is skipped and the battery and temperature
        // arrays stay all zeros.
        for(Map.Entry<SeriesKey, Series> entry : seriesMap.entrySet()) {
            if(entry.getKey().getVariableType() == variableType) {
                return entry.getValue();
            }
        }

        return null;
    }

    private Map<String, Object> wrapAsSeries(final String series, final int[] values) {
        // Every series in the battery payload has this {name, values} shape.
        final Map<String, Object> chartData = new HashMap<>();
        chartData.put("name", series);
        chartData.put("values", values);
        return chartData;
    }

    /**
     * For DM only, pairs BEGIN_WORKLOAD_WORK times with the times where FPS samples resume, giving
     * loading intervals that the graphs cut out and shift over. Other products get no intervals.
     * Returns the graphs, the markers and the set of workload types seen. The workloads argument
     * is not read here.
     */
    public Map<String, Object> getDetailedResultChartData(final BenchmarkRunState runState, final MonitoringData md, String[] workloads) {
        List<Pair> loadingTimes = new ArrayList<>();
        if (ApplicationData.getProduct() == Product.DM) {
            List<Double> startTimes = getLoadingStartTimes(md);
            List<Double> endTimes = getLoadingEndTimes(md);

            boolean skipOne = false;
            try {
                // Searches the loading time between loading start and end samples
                if (startTimes.size() >= endTimes.size()) {
                    // If the first end comes after the second start, the first start had no end of
                    // its own, so each later start i pairs with end i-1. For example, starts [0,
                    // 10, 20] and ends [15, 25]: 15 > 10 sets skipOne, giving (0,1), (10,15) and
                    // (20,25).
                    if (startTimes.size() > 1 && endTimes.get(0) > startTimes.get(1)) {
                        skipOne = true;
                    }
                    for (int i = 0; i < startTimes.size(); i++) {
                        if (skipOne) {
                            if (i == 0) {
                                // The first start time has no matching end time,
                                // so a one second loading time is used
                                loadingTimes.add(new Pair(startTimes.get(i), startTimes.get(i) + 1));
                            } else {
                                loadingTimes.add(new Pair(startTimes.get(i), endTimes.get(i - 1)));
                            }
                        } else {
                            // If
                            //  - there are no endTimes left to search
                            //  -or there is no endTime for this startTime
                            // loading time is not added
                            if (endTimes.size() > i && endTimes.get(i) > startTimes.get(i)) {
                                // For example, starts [0, 20] with ends [5, 30] give (0,5) and
                                // (20,30). A start whose end is not later than it is dropped.
                                loadingTimes.add(new Pair(startTimes.get(i), endTimes.get(i)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any indexing failure drops every interval, so the charts fall back to raw times.
                // One case is an empty end list when endTimes.get(0) is read with two or more
                // starts.
                loadingTimes.clear();
            }
        }



        final Map<String, Object> data = new HashMap<>();
        data.put("graphs", serializeGraphs(md, loadingTimes));
        // Markers get the same loading-time shift as the graph points, so the two line up on the
        // client.
        final List<EventOutput> eventOutputList = createNewMarkerChartData(md, loadingTimes).getEvents();
        data.put("markers", eventOutputList);
        data.put("workloads", createMarkerEntriesData(md));

        return data;
    }

    /**
     * Builds one ChartData for each listed variable type that the product's UiDataTypes can map
     * and that yields points; types that make getBy throw are skipped. Afterwards each graph's
     * time list is padded with the shared earliest and latest time, so all charts span the same
     * range.
     */
    private ImmutableList<ChartData> serializeGraphs(MonitoringData md, List<Pair> loadingTimes) {
        final ImmutableList.Builder<ChartData> graphs = ImmutableList.builder();
        if (md == null) {
            return graphs.build();
        }
        final UiDataTypes dataTypes = new UiDataTypes(ApplicationData.getProduct());

        VariableType[] dataToDisplay = null;

        // VRMARK_LATENCY shows only display brightness; every other product gets the FPS, load,
        // temperature and clock set.
        if (ApplicationData.getProduct() == Product.VRMARK_LATENCY) {
            dataToDisplay = new VariableType[]{
                    VariableType.DISPLAY_BRIGHTNESS
            };
        }
        else {
            dataToDisplay = new VariableType[]{
                    VariableType.FRAMES_PER_SECOND,
                    VariableType.FRAMES_PER_SECOND_AVG_PER_LOOP,
                    VariableType.CPU_TEMPERATURE,
                    VariableType.GPU_TEMPERATURE,
                    VariableType.GPU_LOAD,
                    VariableType.CPU_LOAD,
                    VariableType.CPU_FREQUENCY,
                    VariableType.GPU_MEMORY_CLOCK,
                    VariableType.GPU_SHADER_FREQUENCY
            };
        }

        log.debug("creating charts from {}", md.getSeriesKeys());
        for (VariableType variableType : dataToDisplay) {
            final UiDataParameters parameters = new UiDataParameters<>();
            // Outside DM, FPS samples are limited to the BEGIN_WORKLOAD_WORK to END_WORKLOAD_WORK
            // windows. DM leaves both keep events unset.
            if (variableType == VariableType.FRAMES_PER_SECOND) {
                log.info("fps data");
                if (ApplicationData.getProduct() != Product.DM) {
                    parameters.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
                    parameters.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;
                }
            }
            try {
                parameters.UiDataType = dataTypes.getBy(variableType);
            } catch (Exception e) {
                continue;
            }
            final ChartData chartData = createChartData(md, parameters, loadingTimes);
            // Graphs with no points are dropped instead of being sent empty.
            if (chartData.getData().size() > 0) {
                graphs.add(chartData);
            }
        }

        // Takes the minimum of the first times and the maximum of the last times. For example,
        // graphs spanning 1–50 and 3–60 give 1 and 60, and padding then makes both run from 1 to
        // 60. build() is called several times, but each list holds the same ChartData objects, so
        // the padding shows up in the returned list.
        double minTime = Double.MAX_VALUE;
        double maxTime = Double.MIN_VALUE;
        for (ChartData chartData : graphs.build()) {
            // Assumes iteration order of data, it would be better to find min max explicitly
            minTime = Math.min(minTime, chartData.getTime().get(0));
            maxTime = Math.max(maxTime, chartData.getTime().get(chartData.getTime().size() - 1));
        }
        for (ChartData chartData : graphs.build()) {

            if (chartData.getTime().get(0) != minTime) {
                chartData.getTime().add(0, minTime);
            }
            if (chartData.getTime().get(chartData.getTime().size() - 1) != maxTime) {
                chartData.getTime().add(maxTime);
            }
        }

        return graphs.build();
    }

    /**
     * For removing loading times, looks only for BEGIN_WORKLOAD_WORK events.
     *
     * @return List of all BEGIN_WORKLOAD_WORK event times
     */
    protected List<Double> getLoadingStartTimes(MonitoringData md) {
        // Walks the raw event text series, with Workloads set to an empty list, and collects the
        // time of every BEGIN_WORKLOAD_WORK event in sample order.
        List<Double> startTimes = new ArrayList<>();
        final UiDataParameters parameters = new UiDataParameters<>();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        parameters.Workloads = new ArrayList<WorkloadType>();
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build((builder, sampleIndex, timeSeconds, sampleValue) -> {
            if (sampleValue != null) {
                final Event event = new Event(sampleValue);
                if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                    startTimes.add(timeSeconds);
                }
            }
            return true;
        });
        return startTimes;
    }

    /**
     * For removing loading times, searches only for loading end events, meaning where
     * FPS samples resume after missing ones.
     *
     * @return List of loading end event times.
     */
    protected List<Double> getLoadingEndTimes(MonitoringData md) {
        // prevSample is a one-element list so the lambda can update it. It starts as [null], so
        // the very first FPS sample with a value already counts as an end time. For example,
        // values null, null, 60, 61, null, 58 at times 1 to 6 give ends [3, 6].
        List<Double> endTimes = new ArrayList<>();

        final UiDataParameters parameters = new UiDataParameters<>();
        final List<String> prevSample = new ArrayList<>();
        final List<Double> prevTimes = new ArrayList<>();
        prevSample.add(null);
        parameters.UiDataType = new UiDataTypeText(UnitType.FRAMES_PER_SECOND, VariableType.FRAMES_PER_SECOND, DataVariant.RAW);
        parameters.Workloads = new ArrayList<WorkloadType>();
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build((builder, sampleIndex, timeSeconds, sampleValue) -> {

            // Looking for samples where there is a value, the previous sample has none
            // and the sample time is a number
            if (prevSample.get(0) == null) {
                if (sampleValue != null && !Double.isNaN(timeSeconds)) {
                    endTimes.add(timeSeconds);
                }
            }
            prevTimes.clear();
            prevTimes.add(timeSeconds);
            prevSample.clear();
            prevSample.add(sampleValue);
            return true;
        });
        return endTimes;
    }

    /**
     * The LinkedHashSet keeps workload types in first-seen order and drops repeats, so a workload
     * that begins twice appears once.
     */
    protected Set<WorkloadType> createMarkerEntriesData(MonitoringData md) {
        Set<WorkloadType> workloads = new LinkedHashSet<WorkloadType>();
        final UiDataParameters parameters = new UiDataParameters<>();
        List<String> workloadNames = new ArrayList<>();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        parameters.Workloads = new ArrayList<WorkloadType>();
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build((builder, sampleIndex, timeSeconds, sampleValue) -> {
            if (sampleValue != null) {
                final Event event = new Event(sampleValue);
                if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                    workloads.add(event.getWorkloadType());
                    workloadNames.add(event.getWorkloadType().getName());
                }
            }
            return true;
        });
        return workloads;
    }

    /**
     * Creates marker data so that markers can be filtered client side, while still having one event per marker
     */
    protected EventChartData createNewMarkerChartData(MonitoringData md, List<Pair> loadingTimes) {
        Map<String, Double> rangeStartTimes = new HashMap<>();
        Map<String, List<Double>> indicatorTimes = new HashMap<>();
        final EventChartData data = new EventChartData();
        final UiDataParameters parameters = new UiDataParameters<>();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build((builder, sampleIndex, timeSeconds, sampleValue) -> {
            if (sampleValue != null) {
                final Event event = new Event(sampleValue);
                if (isEventToKeep(event.getType())){
                    if (event.getType() == BenchmarkEventType.INDICATOR) {
                        List<Double> times = indicatorTimes.get(event.getName());
                        if (times == null) {
                            times = new ArrayList<>();
                        }
                        times.add(timeSeconds);
                        indicatorTimes.put(event.getName(), times);
                    }
                    else if (event.getType() == BenchmarkEventType.RANGE_START ) {
                        // A repeated RANGE_START of the same name overwrites the earlier start.
                        // The start is not removed at RANGE_END, so a second END of that name
                        // pairs with it again.
                        rangeStartTimes.put(event.getName(), timeSeconds);
                    }
                    else if (event.getType() == BenchmarkEventType.RANGE_END) {
                        if (rangeStartTimes.containsKey(event.getName())) {
                            EventRangeOutput rangeOutput = new EventRangeOutput(event.getName(), rangeStartTimes.get(event.getName()), timeSeconds);
                            data.addEvent(rangeOutput);
                        }
                    }
                    else if (event.getType() == BenchmarkEventType.WORKLOAD_EVENT) {
                        EventMarkerOutput markerOutput = new EventMarkerOutput(event.getEventTypeString(),  timeSeconds);
                        // Custom event name markers are left out for DM
                        if (ApplicationData.getProduct() != Product.DM) { 
                            // Spaces become underscores and letters become upper case; for
                            // example, the name "scene change" gives
                            // "WORKLOAD_EVENT_SCENE_CHANGE".
                            markerOutput.setName(String.format(Locale.ROOT, "WORKLOAD_EVENT_%s", event.getName().replaceAll(" ", "_").toUpperCase(Locale.ROOT)));
                            data.addEvent(markerOutput);
                        }
                    }
                    else {
                        // Only these generic markers are shifted; range, indicator and
                        // workload-event times keep their raw seconds.
                        double deltaTime = computeDelta(timeSeconds, loadingTimes);
                        EventMarkerOutput markerOutput = new EventMarkerOutput(event.getEventTypeString(),  timeSeconds - deltaTime);
                        markerOutput.setName(event.getWorkloadType().name());
                        data.addEvent(markerOutput);
                    }
                }
            }
            return true;
        });
        // Iterates a HashMap, so indicator outputs come in no fixed order.
        for (Map.Entry<String, List<Double>> entry : indicatorTimes.entrySet()) {
            EventIndicatorsOutput output = new EventIndicatorsOutput(entry.getKey());
            output.setMsSinceStart(  entry.getValue().toArray( new Double[] {} ) );
            data.addEvent(output);
        }
        return data;
    }

    /**
     * Handles marker data
     */
    protected com.nornetec.choros.resultdb.EventChartData createMarkerChartData(MonitoringData md) {
        final com.nornetec.choros.resultdb.EventChartData data = new com.nornetec.choros.resultdb.EventChartData();
        final UiDataParameters parameters = new UiDataParameters<>();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        final UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build((builder, sampleIndex, timeSeconds, sampleValue) -> {
            if (sampleValue != null) {
                final Event event = new Event(sampleValue);
                if (isEventToKeep(event.getType())){
                    data.addStartPoint(timeSeconds, event.getType().getName());
                }
            }
            return true;
        });
        return data;
    }

    /**
     * Keep only events that correspond to the events that
     * are rendered in the graphs.
     */
    private boolean isEventToKeep(BenchmarkEventType eventType) {
        // END_WORKLOAD_WORK is not listed, so the end of a workload produces no marker.
        return eventType == BenchmarkEventType.BEGIN_WORKLOAD_WORK ||
                eventType == BenchmarkEventType.WORKLOAD_EVENT ||
                eventType == BenchmarkEventType.RISE_START ||
                eventType == BenchmarkEventType.RISE_END ||
                eventType == BenchmarkEventType.FALL_START ||
                eventType == BenchmarkEventType.FALL_END ||
                eventType == BenchmarkEventType.INDICATOR ||
                eventType == BenchmarkEventType.RANGE_START ||
                eventType == BenchmarkEventType.RANGE_END ||
                eventType == BenchmarkEventType.RENDER_CALL
                ;
    }

    private HiloChartData createHiloChartData(MonitoringData md, final UiDataParameters parameters, final UnitType unit, final VariableType variableType, double divider) {
        final HiloChartData data = new HiloChartData();
        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.HIGH);
        UiDataBuilder uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build(
                new UiDataBuilder.OutputSampleDelegate<Double>() {
                    @Override
                    public boolean sample(UiDataBuilder builder, int sampleIndex, double timeSeconds, Double sampleValue) {
                        if(!Double.isNaN(sampleValue)) {
                            data.addPoint(timeSeconds, sampleValue / divider, 0, 0);
                        }
                        return true;
                    }
                });

        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.LOW);
        uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build(
                new UiDataBuilder.OutputSampleDelegate<Double>() {
                    int counter = 0;
                    @Override
                    public boolean sample(UiDataBuilder builder, int sampleIndex, double timeSeconds, Double sampleValue) {
                        if(!Double.isNaN(sampleValue)) {
                            data.getLow().set(counter++, sampleValue / divider);
                        }
                        return true;
                    }
                });

        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.AVERAGE);
        uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build(
                new UiDataBuilder.OutputSampleDelegate<Double>() {
                    int counter = 0;
                    @Override
                    public boolean sample(UiDataBuilder builder, int sampleIndex, double timeSeconds, Double sampleValue) {
                        if(!Double.isNaN(sampleValue)) {
                            data.getAvg().set(counter++, sampleValue / divider);
                        }
                        return true;
                    }
                });

        return data;
    }

    private MonitoringData readMonitoringData(String csvPath) {
        if(csvPath == null) {
            return null;
        }
        try {
            return new CsvReader(new File(csvPath)).parseMonitoringData(Integer.MAX_VALUE);
        } catch (IOException e) {
            log.error("Reading {}", csvPath, e);
        }
        return null;
    }

    /**
     * Converts one variable's samples into points. Samples inside a loading interval, or at a
     * negative time, are dropped, and the rest are shifted left by the loading time that has
     * already ended. A NaN value becomes a null point, which is a gap, except for display
     * brightness, where it is skipped.
     */
    private ChartData createChartData(MonitoringData md, final UiDataParameters parameters, final List<Pair> loadingTimes) {
        ChartData data = new ChartData();
        UiDataBuilder uiDataBuilder = new UiDataBuilder<>(parameters, md);
        data.setType(parameters.UiDataType.getVariableType());
        data.setUnit(parameters.UiDataType.getUnitType());
        // The span is kept only for the debug log below.
        double[] timeRange = new double[]{Double.MAX_VALUE, Double.MIN_VALUE};
        uiDataBuilder.build(
                new UiDataBuilder.OutputSampleDelegate<Double>() {
                    @Override
                    public boolean sample(UiDataBuilder builder, int sampleIndex, double timeSeconds, Double sampleValue) {
                        timeRange[0] = Math.min(timeSeconds, timeRange[0]);
                        timeRange[1] = Math.max(timeSeconds, timeRange[1]);

                        // Loading times are removed from time to keep the benchmark time smooth, in DMark only
                        // Make sure that times under zero are not added
                        if (!isInsideLoadingTimes(timeSeconds, loadingTimes) && timeSeconds >= 0) {
                            double deltaTime = computeDelta(timeSeconds, loadingTimes);
                            if (!Double.isNaN(sampleValue)) {
                                data.addPoint(timeSeconds - deltaTime, sampleValue);
                            } else {
                                if (parameters.UiDataType.getVariableType() != VariableType.DISPLAY_BRIGHTNESS) {
                                    data.addPoint(timeSeconds - deltaTime, null);
                                }
                            }
                        }
                        return true;
                    }
                });
        log.debug("added {} points to {} ({} - {} seconds)", data.getData().size(), parameters.UiDataType.getVariableType(),
                timeRange[0], timeRange[1]);
        return data;
    }

    // Sums the durations of the loading times that end at or before the given time
    private double computeDelta(double time, List<Pair> loadingTimes)
    {
        // Intervals need not be sorted, because each one is tested on its own against the time.
        double delta = 0;
        for (Pair pair : loadingTimes) {
            if (time >= (Double) pair.getSecond()) {
                delta += (Double) pair.getSecond() - (Double) pair.getFirst();
            }
        }
        return delta;
    }

    private boolean isInsideLoadingTimes(double time, List<Pair> loadingTimes)
    {
        // The test is strict at both ends, so a sample exactly at an interval's start or end is
        // not treated as inside it.
        boolean isInside = false;
        for (Pair times : loadingTimes) {
            if ((time > (Double) times.getFirst()) && (time < (Double) times.getSecond())) {
                isInside = true;
                break;
            }
        }
        return isInside;
    }

    /**
     * First copies the per-test results from the server response. If none come back, adds one
     * entry per test of the run. Each entry carries the parsed server message as a failed message
     * when the status is not "ok" and the message is non-empty; otherwise it has no messages.
     */
    private void fillOnlineErrorValidationResult(BenchmarkRunState benchmarkRunState, ResultValidationResult validationResult) {
        for(TestValidationResult tvr: getTestValidationResults(validationResult.getOnlineResult(), validationResult.getResultValidationResponse())) {
            validationResult.addResult(tvr);
        }

        if(validationResult.getResults() == null || validationResult.getResults().size() == 0) {
            ImmutableList<TestAndPresetType> tests = benchmarkRunState.getTests();

            for(TestAndPresetType test : tests) {
                TestValidationResult testValidationResult = null;
                String responseStatus = ParserUtil.parseStatusFromXmlResponse( validationResult.getOnlineResult().getResponse() );
                String message = ParserUtil.parseMessageFromXmlResponse( validationResult.getOnlineResult().getResponse() );
                if ( !responseStatus.equals( "ok" ) && !message.isEmpty() ) {
                    ValidationMessageItem messageItem = new ValidationMessageItem( false, message, java.util.Locale.ENGLISH, message );
                    testValidationResult = new TestValidationResult( new ValidationMessageItem[] {messageItem} );
                } else {
                    testValidationResult = new TestValidationResult(null);
                }
                testValidationResult.setOnlineResult(validationResult.getOnlineResult());
                testValidationResult.setTest(test);
                validationResult.addResult(testValidationResult);
            }
        }
    }

    /**
     * Maps each short-name key of the response to its test through TestDb and attaches the shared
     * online result. The response's own entries are modified in place. A null response gives an
     * empty list.
     */
    private List<TestValidationResult> getTestValidationResults(final OnlineResult onlineResult, final ResultValidationResponse validationResponse) {
        List<TestValidationResult> testValidationResults = new ArrayList<>();
        if( validationResponse != null ) {
            Map<String, TestValidationResult> results = validationResponse.getResults();

            for(Map.Entry<String, TestValidationResult> entry: results.entrySet()) {
                TestValidationResult result = entry.getValue();
                result.setOnlineResult(onlineResult);
                result.setTest(TestDb.findTestByShortName(entry.getKey()));
                testValidationResults.add(result);
            }
        }
        return testValidationResults;
    }

    @Override
    public void resultValidated(ApiContext context, ResultValidationResult validationResult) {
        // Deleted first, so the temporary upload is removed even if a later step throws.
        deleteFile(context.getTempFile());

        // Reads whatever package is open now, so opening another file before the reply arrives
        // makes this step use that file.
        BenchmarkRunState runState = latestOpenedResultFile.getBenchmarkRunState();
        boolean addValidationResults = false;
        final Set<WorkloadResult> errorResults = new HashSet<>();
        final Set<WorkloadResult> cancelResults = new HashSet<>();
        final Set<WorkloadResult> okResults = new HashSet<>();

        for(Workload workload: runState.getAllWorkloads()) {

            for(WorkloadResult result: workload.getResults()) {
                switch(result.getStatus()) {
                    case OK:
                        okResults.add(result);
                        break;
                    case CANCEL:
                        cancelResults.add(result);
                        break;
                    default:
                        if(!workload.isDemo()) {
                            errorResults.add(result);
                        }
                        break;
                }
            }
        }

        if (runState.getBenchmarkTestFamilies().contains(BenchmarkTestFamily.FARANDOLE)) {
            if (okResults.size() > 0) {
                addValidationResults = true;
            }
        }
        else {
            // For example, a single CANCEL result anywhere in a non-FARANDOLE run leaves out the
            // detailed results.
            addValidationResults = errorResults.isEmpty() && cancelResults.isEmpty();
        }

        if(addValidationResults) {
            fillOnlineErrorValidationResult(runState, validationResult);
        }

        validationResult.checkBenchmarkRunStatus(runState, null);
        jsonResult(context.getWebSocket(), 0, ChorosMessageType.RESULT_VALIDATION, validationResult);
    }

    private void deleteFile(File tempFile) {
        // Null means no temporary file was written. A failed delete is only logged.
        if(tempFile != null) {
            if(!tempFile.delete()) {
                log.info("failed to delete temporary file in {}", tempFile.getAbsolutePath());
            }
        }
    }
}
