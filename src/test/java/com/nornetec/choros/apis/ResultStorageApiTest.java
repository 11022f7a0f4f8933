/*
 * Starts the application's Spring context once for the class, with home and temporary folders
 * moved to a fresh directory and the online service pointed at a local server. It then sends
 * ResultStorageApi both socket requests and HTTP requests. Every package is written into that
 * directory by timeSpyPackage or write. Socket messages pile up in a queue that next reads with a
 * timeout, and the queue is emptied before each test. The static context, api and socket are
 * shared, and /save, /export, /graph and /submit act on the package opened just before them.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.resultpackage.ResultPackageWriter;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.message.ChorosBroadcastService;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.OnlineService;
import com.nornetec.choros.service.OnlineServiceImpl;
import com.nornetec.choros.util.ApplicationData;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.aop.framework.Advised;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.OnlineServicesStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The result calls of ResultStorageApi in the application's context, on result packages written by
 * the package writer from run states made here. One socket gets both the replies and the broadcasts.
 */
public class ResultStorageApiTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Written into the system info and expected back as the first CPU's name in every result sent.
     */
    private static final String CPU_NAME = "Test CPU 8-Core";

    private static String previousHome;
    private static String previousTmp;
    private static File folder;
    private static OnlineServicesStandIn onlineServices;
    private static AnnotationConfigApplicationContext context;
    private static ResultStorageApi api;
    private static RecordingSocket socket;

    /** A socket that keeps what is sent to it. */
    private static class RecordingSocket extends NanoWebSocketServer.WebSocket {
        /**
         * A blocking queue, so next can wait for a message instead of reading only what has
         * already arrived.
         */
        final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();

        RecordingSocket() {
            super(null, session(ImmutableMap.of(), ImmutableMap.of(), null));
        }

        @Override
        public void send(String payload) throws IOException {
            received.add(JsonUtil.getCommonMapper().readTree(payload));
        }
    }

    @BeforeClass
    public static void startApplication() throws Exception {
        // One temporary directory holds the user home, the Java temporary folder, the online
        // storage and every package written here.
        folder = Files.createTempDirectory("results").toFile();
        // setProperty returns the old values, which stopApplication puts back; both are set before
        // the context is created, so anything reading them while the context starts sees the
        // temporary folder.
        previousHome = System.setProperty("user.home", folder.getPath());
        previousTmp = System.setProperty("java.io.tmpdir", folder.getPath());
        // Built with 0 for the port; the port it serves on is read back with getPort for the base
        // URL and the landing URL check.
        onlineServices = new OnlineServicesStandIn(0, new File(folder, "online").toPath());
        // Turned off before the context starts and on again in stopApplication.
        ChorosConfiguration.systemInfoDisabled = true;
        TestDb.loadAllBenchmarkTests();
        context = new AnnotationConfigApplicationContext(ChorosConfiguration.class);
        ((OnlineServiceImpl) ((Advised) context.getBean(OnlineService.class)).getTargetSource().getTarget())
                .setBaseUrl("http://localhost:" + onlineServices.getPort() + "/");
        api = context.getBean(ResultStorageApi.class);
        socket = new RecordingSocket();
        context.getBean(ChorosBroadcastService.class).addWebSocket(socket, UUID.randomUUID());
    }

    @AfterClass
    public static void stopApplication() {
        context.close();
        onlineServices.stop();
        ChorosConfiguration.systemInfoDisabled = false;
        System.setProperty("user.home", previousHome);
        System.setProperty("java.io.tmpdir", previousTmp);
    }

    @Before
    public void forgetEarlierMessages() {
        // Without this, messages left by an earlier test could be returned by next, which skips
        // only messages of other types.
        socket.received.clear();
    }

    private static NanoHTTPD.IHTTPSession session(Map<String, String> parms, Map<String, String> headers, byte[] body) {
        // The proxy answers only getParms, getHeaders and getInputStream and returns null for
        // every other session method; the body is wrapped in a new stream on each call, and a null
        // body gives a null stream.
        return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(ResultStorageApiTest.class.getClassLoader(),
                new Class<?>[] {NanoHTTPD.IHTTPSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParms":
                            return parms;
                        case "getHeaders":
                            return headers;
                        case "getInputStream":
                            return body == null ? null : new ByteArrayInputStream(body);
                        default:
                            return null;
                    }
                });
    }

    /**
     * A Time Spy run of this application with results for every workload, the monitoring samples of
     * two graphics tests and a system info, written as a package.
     */
    private static File timeSpyPackage(String name) throws Exception {
        TestAndPresetType test = TestDb.getTestByJavaConstantName("TIME_SPY_PERFORMANCE");
        BenchmarkRunState state = runState(test, Product.DM, UUID.randomUUID().toString());
        // Complemented with every workload kept, BIT64 bitness and the chops path of
        // ApplicationData, so the run holds GT1, GT2 and the CPU workload.
        BenchmarkRunStateBuilder.complementBenchmarkRunState(state, new ClasspathBenchmarkTestDefRepository(),
                type -> true, Version.Bitness.BIT64, BenchmarkRunStateBuilder.createEnvironmentParameters(
                        1, ApplicationData.getChopsPath().getPath(), null, 0, 0, 0, false, Product.DM));
        // fps is raised before each use, so the workloads get 50, 60 and 70 in the order
        // getAllWorkloads returns them.
        double fps = 40;
        for (Workload workload : state.getAllWorkloads()) {
            WorkloadResult result = new WorkloadResult(0, Status.OK);
            result.setPrimaryResultItem(new TypedWorkloadResultItem(
                    TestDb.findResultTypeByJavaConstantName(workload.getType().name()), fps += 10, 0, Status.OK, "fps"));
            workload.addResult(result);
        }

        CsvWriter monitoring = new CsvWriter();
        // GT1 draws from 0.5 s, GT2 loads from 3 s and draws from 3.5 s.
        monitoring.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadType.TIME_SPY_GT1, WorkloadType.TIME_SPY_GT1, 0, 0), 0);
        monitoring.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadType.TIME_SPY_GT2, WorkloadType.TIME_SPY_GT2, 1, 0), 3);
        // Each time gets an fps sample of 50 plus its index and a CPU temperature of 60 plus its
        // index, so the seven fps values run from 50 to 56.
        double[] times = {0.5, 1, 1.5, 2, 3.5, 4, 4.5};
        for (int i = 0; i < times.length; i++) {
            monitoring.addValue(new FpsSeriesKey().getName(), times[i], 50 + i);
            monitoring.addValue("Cpu/Package/0/Temperature", times[i], 60 + i);
        }
        return write(name, state, XmlUtil.stringToDocument("<System_Info><Version>1.0</Version>"
                + "<Mini_System_Info><Operating_System>Linux</Operating_System><CPU_Vendor>Vendor</CPU_Vendor>"
                + "<CPU_Name>" + CPU_NAME + "</CPU_Name><GPU_Name>Test GPU</GPU_Name><Memory>16 GB</Memory>"
                + "</Mini_System_Info></System_Info>"), monitoring.toBytes());
    }

    /**
     * Builds a run state with the product's name, the running application's version, the given
     * result id and one explicit test at version 1.0; callers pass a random UUID, so every package
     * has its own result id.
     */
    private static BenchmarkRunState runState(TestAndPresetType test, Product product, String resultId) {
        BenchmarkRunState state = new BenchmarkRunState();
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_NAME, product.getName()));
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, ApplicationData.getVersion().toString()));
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.RESULT_ID, resultId));
        state.addBenchmarkTestInfoItem(new BenchmarkTestInfoItem(test, new BenchmarkTestVersion(new Version("1.0")), true));
        return state;
    }

    private static File write(String name, BenchmarkRunState state, org.w3c.dom.Document systemInfo, byte[] monitoring)
            throws IOException {
        // fileName adds the DM extension, so "saved" becomes saved.dm-result.
        File file = new File(folder, ResultPackageWriter.fileName(name, Product.DM));
        new ResultPackageWriter().write(file, Product.DM, state, systemInfo, monitoring);
        return file;
    }

    private static SocketRequest request(String path, Map<String, Object> parameters) {
        SocketRequest request = new SocketRequest();
        request.setService("/v1/result");
        request.setRequest(path);
        // Copied into a HashMap, so the request holds a mutable map rather than the immutable one
        // passed in.
        request.setParameters(new HashMap<>(parameters));
        return request;
    }

    private static void openByPath(File file) {
        // A /loadPath socket request; its replies and progress messages arrive in the shared
        // queue.
        api.handleRequest(socket, request("/loadPath", ImmutableMap.of("path", file.getPath())));
    }

    /**
     * The next message of the type; the messages before it are dropped.
     */
    private static JsonNode next(String type) throws InterruptedException {
        while (true) {
            // Each poll waits at most 30 s, so a missing message fails the assertion naming the
            // type instead of blocking.
            JsonNode message = socket.received.poll(30, TimeUnit.SECONDS);
            assertNotNull("no " + type + " message", message);
            if (type.equals(message.get("type").asText())) {
                return message;
            }
        }
    }

    private static String body(NanoHTTPD.Response response) throws IOException {
        // Reads the whole response body as UTF-8.
        return new String(ByteStreams.toByteArray(response.getData()), StandardCharsets.UTF_8);
    }

    /**
     * Expects the result of timeSpyPackage: an overall score of the right type with a positive
     * value, graphics then CPU component scores, and the three workloads as sub-scores in that
     * order. It also expects exactly two settings and the CPU name from the system info.
     */
    private static void assertTimeSpyResult(JsonNode runResult) {
        JsonNode result = runResult.get("results").get(0);
        assertEquals("TIME_SPY_PERFORMANCE", result.get("testName").get("javaConstantName").asText());
        JsonNode scores = result.get("scores");
        assertEquals("TIME_SPY_SCORE_P", scores.get("overallScore").get("type").asText());
        assertTrue(scores.get("overallScore").get("score").asDouble() > 0);
        List<String> components = new ArrayList<>();
        List<String> subScores = new ArrayList<>();
        for (JsonNode component : scores.get("componentScores")) {
            components.add(component.get("type").asText());
            component.get("subScores").forEach(subScore -> subScores.add(subScore.get("type").asText()));
        }
        assertEquals(List.of("TIME_SPY_GRAPHICS_SCORE_P", "TIME_SPY_CPU_SCORE_P"), components);
        assertEquals(List.of("TIME_SPY_GT1", "TIME_SPY_GT2", "TIME_SPY_CPU"), subScores);
        List<String> settings = new ArrayList<>();
        for (JsonNode setting : result.get("settings")) {
            settings.add(setting.get("type").asText());
        }
        assertEquals(List.of("IS_LOOPING_ENABLED", "UI_SETTING_SCREEN_RESOLUTION"), settings);
        assertEquals(CPU_NAME, runResult.get("systemInfo").get("cpu").get(0).get("name").asText());
    }

    @Test
    public void aPackageOpenedByPathIsSentWithItsScoresSettingsAndSystemInfo() throws Exception {
        openByPath(timeSpyPackage("by-path"));

        // Opening by path sends PROGRESS with OPENING_RESULT, then the result, then
        // PROGRESS_COMPLETED; the calls are made in that order because next drops whatever comes
        // before the type it waits for.
        assertEquals("OPENING_RESULT", next("PROGRESS").get("payload").get("message").asText());
        assertTimeSpyResult(next("OPEN_RESULT").get("payload"));
        next("PROGRESS_COMPLETED");
    }

    @Test
    public void anUploadAsBase64IsAnsweredWithTheResultAndABrokenUploadFails() throws Exception {
        byte[] data = Files.readAllBytes(timeSpyPackage("upload").toPath());
        // The package goes in the "file" parameter as a base64 data URL with an octet-stream
        // prefix; the answer is the response body itself, not a socket message.
        String file = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(data);

        NanoHTTPD.Response response = api.handleRequest(session(ImmutableMap.of("file", file), ImmutableMap.of(), null),
                ImmutableMap.of(), "/load");

        JsonNode reply = JsonUtil.getCommonMapper().readTree(body(response));
        assertEquals("OPEN_RESULT", reply.get("type").asText());
        assertTimeSpyResult(reply.get("payload"));

        String broken = Base64.getEncoder().encodeToString("not a package".getBytes(StandardCharsets.UTF_8));
        // Base64 of text that is not a package, sent without the data URL prefix: the response is
        // NO_CONTENT, and the failure arrives on the socket as an ERROR with OPEN_FAILED.
        response = api.handleRequest(session(ImmutableMap.of("file", broken), ImmutableMap.of(), null),
                ImmutableMap.of(), "/load");

        assertSame(NanoHTTPD.Response.Status.NO_CONTENT, response.getStatus());
        assertEquals("OPEN_FAILED", next("ERROR").get("payload").get("error").asText());
    }

    @Test
    public void aPackageSentAsBodyOrNamedByPathIsBroadcast() throws Exception {
        File file = timeSpyPackage("broadcast");
        byte[] data = Files.readAllBytes(file.toPath());

        // /loadBroadcast reads the package from the request body, with its content-length header;
        // the response only says OK, and the result itself is broadcast.
        NanoHTTPD.Response response = api.handleRequest(session(ImmutableMap.of(),
                ImmutableMap.of("content-length", Integer.toString(data.length)), data), ImmutableMap.of(), "/loadBroadcast");

        assertEquals("OK", body(response));
        assertTimeSpyResult(next("OPEN_RESULT").get("payload"));

        // /loadBroadcastPath takes a path parameter instead and also broadcasts the result.
        api.handleRequest(session(ImmutableMap.of("path", file.getPath()), ImmutableMap.of(), null), ImmutableMap.of(),
                "/loadBroadcastPath");

        assertTimeSpyResult(next("OPEN_RESULT").get("payload"));
    }

    @Test
    public void aPackageOfAnotherProductIsTheWrongFormatAndABrokenFileFailsToOpen() throws Exception {
        // A PCMARK_10 run, written with the DM writer but with no system info and empty monitoring
        // data, is reported as WRONG_FORMAT rather than OPEN_FAILED.
        BenchmarkRunState state = runState(TestDb.getTestByJavaConstantName("PCM10_BENCHMARK_DEFAULT"),
                Product.PCMARK_10, UUID.randomUUID().toString());
        File other = write("other-product", state, null, new byte[0]);

        api.handleRequest(session(ImmutableMap.of("path", other.getPath()), ImmutableMap.of(), null), ImmutableMap.of(),
                "/loadBroadcastPath");

        assertEquals("WRONG_FORMAT", next("ERROR").get("payload").get("error").asText());

        // Plain text in a file with the DM extension fails to open and is reported as OPEN_FAILED.
        File broken = new File(folder, "broken.dm-result");
        Files.write(broken.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        openByPath(broken);

        assertEquals("OPEN_FAILED", next("ERROR").get("payload").get("error").asText());
    }

    @Test
    public void theOpenedPackageIsSavedAsItWasAndExportedAsXmlWithItsScores() throws Exception {
        File file = timeSpyPackage("saved");
        openByPath(file);
        next("OPEN_RESULT");

        NanoHTTPD.Response saved = api.handleRequest(session(ImmutableMap.of(), ImmutableMap.of(), null),
                ImmutableMap.of(), "/save");

        // /save returns the opened package's bytes unchanged and names the attachment
        // result.dm-result whatever the package was called, while /export names its XML after the
        // package, saved.xml.
        assertArrayEquals(Files.readAllBytes(file.toPath()), ByteStreams.toByteArray(saved.getData()));
        assertEquals("attachment; filename=result.dm-result", saved.getHeader("Content-Disposition"));

        NanoHTTPD.Response exported = api.handleRequest(session(ImmutableMap.of(), ImmutableMap.of(), null),
                ImmutableMap.of(), "/export");

        assertEquals("attachment; filename=saved.xml", exported.getHeader("Content-Disposition"));
        String xml = body(exported);
        assertTrue(xml, xml.contains("type=\"TIME_SPY_SCORE_P\""));
    }

    @Test
    public void theChartOfTheOpenedResultHasItsSeriesAndWorkloadMarkers() throws Exception {
        openByPath(timeSpyPackage("chart"));
        next("OPEN_RESULT");

        // The graph request goes over the socket, and the chart comes back as a RESULT_GRAPH
        // message.
        api.handleRequest(socket, request("/0/graph", ImmutableMap.of()));

        JsonNode chart = next("RESULT_GRAPH").get("payload");
        List<String> series = new ArrayList<>();
        for (JsonNode graph : chart.get("graphs")) {
            series.add(graph.get("type").asText());
        }
        // Only the fps and CPU temperature series written by timeSpyPackage appear, in that order.
        assertEquals(List.of("FRAMES_PER_SECOND", "CPU_TEMPERATURE"), series);
        // The loading times before each workload's frames are cut out of the time line.
        assertEquals("[0.0,0.5,1.0,1.5,2.5,3.0,3.5]", chart.get("graphs").get(0).get("time").toString());
        // The values themselves are unchanged: 50 plus the index of each sample.
        assertEquals("[50.0,51.0,52.0,53.0,54.0,55.0,56.0]", chart.get("graphs").get(0).get("data").toString());
        List<String> markers = new ArrayList<>();
        for (JsonNode marker : chart.get("markers")) {
            markers.add(marker.get("name").asText() + "@" + marker.get("msSinceStart").asDouble());
        }
        // The GT2 marker sits at 2.5, its event time of 3 less the 0.5 s cut before GT1's first
        // sample.
        assertEquals(List.of("TIME_SPY_GT1@0.0", "TIME_SPY_GT2@2.5"), markers);
        assertEquals("[\"TIME_SPY_GT1\",\"TIME_SPY_GT2\"]", chart.get("workloads").toString());
    }

    @Test
    public void aFileNamedOnTheCommandLineIsNotOpenedWithABasicLicence() throws Exception {
        // The context starts with a BASIC licence; loadWithBroadcast is called as for a file named
        // on the command line, and whatever it sends is cleared.
        assertSame(LicenseType.BASIC, context.getBean(LicenseKeyService.class).getOverallLicenseType());
        api.loadWithBroadcast(timeSpyPackage("command-line"));
        socket.received.clear();

        api.handleRequest(socket, request("/ready", ImmutableMap.of()));

        assertTrue(api.isReady());
        // After /ready the api reports ready but sends nothing, so the command-line file is not
        // opened under this licence.
        assertTrue(socket.received.toString(), socket.received.isEmpty());
    }

    @Test
    public void aSubmittedResultIsStoredOnlineAndThenValidatesThere() throws Exception {
        openByPath(timeSpyPackage("submitted"));
        next("OPEN_RESULT");

        // /submit stores the opened result on the local online service and answers with
        // RESULT_VALIDATION, carrying status OK and a landing URL on that server.
        api.handleRequest(socket, request("/submit", ImmutableMap.of()));

        JsonNode submitted = next("RESULT_VALIDATION").get("payload");
        assertEquals("OK", submitted.get("results").get(0).get("onlineResult").get("status").asText());
        assertEquals("OK", submitted.get("results").get(0).get("benchmarkRunStatus").asText());
        String landingUrl = submitted.get("landingUrl").asText();
        assertTrue(landingUrl, landingUrl.startsWith("http://localhost:" + onlineServices.getPort() + "/result/"));

        api.handleRequest(socket, request("/validate", ImmutableMap.of()));

        // /validate gives the same landing URL for the same result; the online folder holds one
        // entry because only this test submits.
        assertEquals(landingUrl, next("RESULT_VALIDATION").get("payload").get("landingUrl").asText());
        assertEquals(1, new File(folder, "online").list().length);
    }
}
