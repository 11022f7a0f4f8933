package com.nornetec.choros.server;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.resultpackage.impl.ResultPackageOpenServiceImpl;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.apis.ChopsApi;
import com.nornetec.choros.service.OnlineService;
import com.nornetec.choros.service.OnlineServiceImpl;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.aop.framework.Advised;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.OnlineServicesStandIn;

import static com.nornetec.choros.server.UiClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the UI, each over a real websocket / HTTPS connection to the server started as
 * ChorosApplication starts it (hosted), with the scanner stand-ins, the DLC package folder stand-in
 * and the online services stand-in. No licence key exists here: the application is BASIC.
 */
public class ChorosServerJobsTest {

    /**
     * The DLC package name, matched against dlcName in CHOPS_STATE payloads and used in the
     * install, update, repair and uninstall paths.
     */
    private static final String TIME_SPY = "time-spy-test";

    /**
     * The rule times each test method only; the class-wide start and stop run outside it.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * Filled by start with the value each system property had before; a null value means the
     * property was unset, and stop then clears it instead of setting it.
     */
    private static final Map<String, String> previous = new HashMap<>();
    /**
     * These static fields are created once in start and shared by every test. Installed DLCs,
     * client settings and ignored messages therefore carry over from one test to the next.
     */
    private static OnlineServicesStandIn onlineServices;
    private static AnnotationConfigApplicationContext context;
    private static ChorosServer server;
    private static UiClient ui;

    /**
     * The properties are set before anything else runs, so the stub installs, the context and the
     * server all see the temporary home and the stub package server.
     */
    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("server-home").toFile();
        // Each pair is a property name and its value. setProperty returns the value it replaces,
        // and that value is kept so stop can put it back.
        for (String[] property : new String[][] {{"user.home", home.getPath()}, {"java.io.tmpdir", home.getPath()},
                {ChopsServiceConfigFactory.SERVER_DIR_PROPERTY, new File("stubs/chops-server").getAbsolutePath()}}) {
            previous.put(property[0], System.setProperty(property[0], property[1]));
        }
        onlineServices = new OnlineServicesStandIn(0, new File(home, "online").toPath());
        install("EasyFMSI.exe", ApplicationData.getSystemInfoExecutable());
        install("dxinfo.exe", ApplicationData.getDxInfoExecutable());
        ApplicationData.setPreWorkloadDelay(0);
        TestDb.loadAllBenchmarkTests();
        // Keeps the system-info scan on, so the systeminfo query test gets a scan produced by the
        // stub executable installed above.
        ChorosConfiguration.systemInfoDisabled = false;
        context = new AnnotationConfigApplicationContext(ChorosConfiguration.class);
        ((OnlineServiceImpl) ((Advised) context.getBean(OnlineService.class)).getTargetSource().getTarget())
                .setBaseUrl("http://localhost:" + onlineServices.getPort() + "/");
        server = context.getBean(ChorosServer.class);
        server.startServer(true);
        // The client connects to whatever port the started server reports it is listening on.
        ui = new UiClient(server.getListeningPort());
    }

    /**
     * Copies a stub from the stubs folder over any earlier copy, creating the parent folders
     * first. The assertion makes a failed setExecutable stop the class setup at once.
     */
    private static void install(String stub, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File("stubs", stub).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(to.setExecutable(true));
    }

    /**
     * The websocket is closed before the server stops, and the context is closed after the server.
     * The saved properties are restored last.
     */
    @AfterClass
    public static void stop() {
        ui.close();
        server.stop();
        context.close();
        onlineServices.stop();
        ApplicationData.getDxInfoExecutable().delete();
        previous.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }

    /**
     * Without this, broadcasts left over from an earlier test, such as CHOPS_STATE, could satisfy
     * the next wait of this test.
     */
    @Before
    public void forgetEarlierMessages() {
        ui.forget();
    }

    /**
     * The reply to a request: the next message of the type that carries the request's id.
     */
    private static JsonNode reply(String service, String request, String type, Map<String, ?> parameters) throws Exception {
        // Every request here uses message id 7. The predicate skips messages of the same type that
        // carry another id, such as broadcasts. path means a missing payload yields a missing node
        // rather than null.
        ui.send(service, request, 7, parameters);
        return ui.next(type, message -> message.path("messageId").asLong() == 7).path("payload");
    }

    private static JsonNode reply(String service, String request, String type) throws Exception {
        return reply(service, request, type, ImmutableMap.of());
    }

    /**
     * find fails the test with an AssertionError when the DLC is not listed. The result is the
     * state name as text, for example FIXED_INSTALL.
     */
    private static String dlcState(JsonNode chopsState, String dlc) {
        return find(chopsState.path("dlcs"), "dlcName", dlc).path("installState").asText();
    }

    /**
     * The problems array is returned as JSON text, so callers can check it with contains for a
     * problem name.
     */
    private static String problems(JsonNode productState, String test) {
        return find(productState.path("benchmarks"), "testName", test).path("problems").toString();
    }

    /**
     * Waits until the DLC client has finished its work and the discovery that follows it.
     */
    private static void awaitIdle() throws Exception {
        // The client must report IDLE_DISCOVERY_DONE on three polls in a row, 100 ms apart, and
        // any other state resets the count to 0. A short idle moment between finished work and the
        // discovery it starts therefore does not end the wait; the shortest wait is 300 ms.
        ChopsApi chops = context.getBean(ChopsApi.class);
        int idle = 0;
        while (idle < 3) {
            Thread.sleep(100);
            idle = chops.getChopsClient().getState().getOverallState() == OverallState.IDLE_DISCOVERY_DONE ? idle + 1 : 0;
        }
    }

    /**
     * Sends a DLC command and waits for a DLC state that shows the DLC in the state asked for (the
     * UI shows an installed DLC as FIXED_INSTALL).
     */
    private static void dlcCommand(String request, String dlc, String state) throws Exception {
        // Waiting first keeps the command from being fired while the client is still busy. forget
        // then drops older CHOPS_STATE messages that might already show the target state. The
        // message id is not checked because the state arrives as broadcasts. The final wait lets
        // the discovery that follows the work finish before the caller moves on.
        awaitIdle();
        ui.forget();
        ui.send("/v1/chops", request, 7);
        ui.next("CHOPS_STATE", message -> state.equals(dlcState(message.path("payload"), dlc)));
        awaitIdle();
    }

    private static void installTimeSpy() throws Exception {
        reply("/v1/chops", "/", "CHOPS_STATE"); // the first state request starts the discovery
        awaitIdle();
        // Tests share one server, and the DLC test leaves Time Spy uninstalled, so the state is
        // checked first. Update is used rather than install because a BASIC licence refuses
        // install, as the DLC test shows.
        if (!"FIXED_INSTALL".equals(dlcState(reply("/v1/chops", "/", "CHOPS_STATE"), TIME_SPY))) {
            dlcCommand("/update/" + TIME_SPY, TIME_SPY, "FIXED_INSTALL");
        }
    }

    @Test
    public void clientStateIsReadPersistedResetAndRemembersIgnoredMessages() throws Exception {
        // The persisted language is checked twice: once in the reply to persist and once in a
        // fresh read, which shows the server kept it.
        JsonNode state = reply("/v1/client-state", "/", "CLIENT_STATE");
        assertEquals(ApplicationData.getProduct().name(), state.path("product").asText());
        assertEquals("BASIC", state.path("edition").asText());

        state = reply("/v1/client-state", "/persist", "CLIENT_STATE", ImmutableMap.of("settings", ImmutableList.of(
                ImmutableMap.of("type", "LANGUAGE", "valueSet", ImmutableMap.of("valueType", "TEXT", "value", "fi")))));
        assertEquals("fi", state.path("language").asText());
        assertEquals("fi", reply("/v1/client-state", "/", "CLIENT_STATE").path("language").asText());

        // After reset only one application setting is left, and the language is no longer the
        // persisted one.
        state = reply("/v1/client-state", "/reset", "CLIENT_STATE");
        assertNotEquals("fi", state.path("language").asText());
        assertEquals(1, state.path("applicationSettings").size()); // the default language setting

        // The ignored id shows up both in the IGNORED_MESSAGES_UPDATE reply and in the
        // ignoredMessages of a later client state.
        JsonNode ignored = reply("/v1/client-state", "/ignoreById", "IGNORED_MESSAGES_UPDATE", ImmutableMap.of("id", "promo-1"));
        assertTrue(ignored.toString(), ignored.toString().contains("\"promo-1\""));
        assertTrue(reply("/v1/client-state", "/", "CLIENT_STATE").path("ignoredMessages").toString().contains("\"promo-1\""));
    }

    @Test
    public void productStateKeepsTheLicenceLimitsWhateverOverrideABasicUserAsks() throws Exception {
        JsonNode state = reply("/v1/product-state", "/", "PRODUCT_STATE");
        assertTrue(problems(state, "TIME_SPY_EXTREME").contains("ADVANCED_LICENSE_REQUIRED"));
        assertFalse(problems(state, "TIME_SPY_PERFORMANCE").contains("ADVANCED_LICENSE_REQUIRED"));

        // only a developer licence may override the licence type
        state = reply("/v1/product-state", "/override/PROFESSIONAL", "PRODUCT_STATE");
        assertTrue(problems(state, "TIME_SPY_EXTREME").contains("ADVANCED_LICENSE_REQUIRED"));
        // Overriding to NONE does not lift the refusal either.
        state = reply("/v1/product-state", "/override/NONE", "PRODUCT_STATE");
        assertTrue(problems(state, "TIME_SPY_EXTREME").contains("ADVANCED_LICENSE_REQUIRED"));
    }

    @Test
    public void settingsOfATest() throws Exception {
        JsonNode settings = reply("/v1/settings", "/TIME_SPY_PERFORMANCE", "SETTINGS");
        assertEquals("TIME_SPY_PERFORMANCE", settings.path("testName").asText());
        // find serves as the assertion here: it throws when no setting of this type is listed.
        find(settings.path("settings"), "type", "IS_LOOPING_ENABLED");
    }

    @Test
    public void licenceStaysBasic() throws Exception {
        ui.send("/v1/license", "/status", 7);
        assertEquals("BASIC", ui.next("LICENSE_STATE").path("payload").path("overallType").asText());

        // the licence server stand-in refuses every key
        ui.send("/v1/license", "/AAAA-BBBB-CCCC-DDDD/register", 7);
        // asBoolean(true) defaults to true, so a reply that lacks the valid field fails the
        // assertion instead of passing it.
        assertFalse(ui.next("LICENSE_VALIDATION").path("payload").path("valid").asBoolean(true));
        ui.send("/v1/license", "/TIME_SPY/AAAA-BBBB-CCCC-DDDD/unregister", 7);
        assertFalse(ui.next("LICENSE_VALIDATION").path("payload").path("valid").asBoolean(true));

        // outside Steam no key is fetched
        ui.send("/v1/license", "/TIME_SPY/getkey", 7);
        assertEquals("BASIC", ui.next("CLIENT_STATE").path("payload").path("licenseState").path("overallType").asText());
    }

    @Test
    public void systemInfoQueryAnswersWithTheScanThenTheProductState() throws Exception {
        // Id 31 differs from the 7 used elsewhere, so both messages can be traced to this request.
        // next(type) drops messages of other types, so this also checks that SYSTEM_INFO arrives
        // before PRODUCT_STATE.
        ui.send("/v1/systeminfo", "/startQuery", 31);
        JsonNode systemInfo = ui.next("SYSTEM_INFO");
        assertEquals(31, systemInfo.path("messageId").asLong());
        assertTrue(systemInfo.toString(), systemInfo.path("payload").path("systeminfo").path("cpu").size() > 0);
        JsonNode productState = ui.next("PRODUCT_STATE");
        assertEquals(31, productState.path("messageId").asLong());
    }

    @Test
    public void dlcsAreDiscoveredInstalledRepairedAndUninstalledFromThePackageFolder() throws Exception {
        JsonNode state = reply("/v1/chops", "/", "CHOPS_STATE");
        assertEquals(ChopsApi.getMainProgramDlcName(ApplicationData.getVersion()), state.path("mainProgramDlcName").asText());
        awaitIdle();
        ui.forget();
        ui.send("/v1/chops", "/discovery", 7);
        // Skips the CHOPS_STATE messages sent while discovery is still running and have an empty
        // dlcs list.
        JsonNode discovered = ui.next("CHOPS_STATE", message -> message.path("payload").path("dlcs").size() > 0);
        find(discovered.path("payload").path("dlcs"), "dlcName", "night-raid-test");
        awaitIdle();

        ui.forget();
        ui.send("/v1/chops", "/checkUpdates", 7);
        ui.next("NO_SOFTWARE_UPDATES_AVAILABLE");

        // installing needs an ADVANCED licence; updating a DLC that has a BASIC test does not
        awaitIdle();
        // Install is refused with a permissions error, while the update below installs the same
        // DLC and makes its workload executable.
        ui.send("/v1/chops", "/install/" + TIME_SPY, 7);
        assertEquals("INSTALL_FAILED_PERMISSIONS_NOT_MET", ui.next("ERROR").path("payload").path("error").asText());
        File workload = new File(ApplicationData.getChopsPath(), "dlc/" + TIME_SPY + "/bin/workload");
        dlcCommand("/update/" + TIME_SPY, TIME_SPY, "FIXED_INSTALL");
        assertTrue(workload.canExecute());

        // Deleting the installed workload and then repairing it checks that repair puts the file
        // back.
        assertTrue(workload.delete());
        dlcCommand("/repair/" + TIME_SPY, TIME_SPY, "FIXED_INSTALL");
        assertTrue(workload.canExecute());

        // the system information program is upgraded by its own installer, which does not exist here
        ui.send("/v1/chops", "/upgrade/systeminfo", 7);
        // The upgrade request is answered with a CLIENT_STATE.
        ui.next("CLIENT_STATE");

        // with a BASIC licence, what is not installed cannot be installed from the UI
        dlcCommand("/uninstall/" + TIME_SPY, TIME_SPY, "NOT_AVAILABLE_DUE_TO_LICENSE");
        assertFalse(workload.exists());
    }

    /**
     * Returns the overall score of the first result. get(0) yields null on an empty results array,
     * so a result-less payload fails with an exception.
     */
    private static JsonNode overallScore(JsonNode openResult) {
        return openResult.path("payload").path("results").get(0).path("scores").path("overallScore");
    }

    /**
     * Sends an HTTPS POST through the shared client with the given content type and reads the
     * answer as a string.
     */
    private static HttpResponse<String> post(String path, String contentType, byte[] body) throws Exception {
        return UiClient.HTTP.send(HttpRequest.newBuilder(ui.uri("https", path)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void timeSpyRunOpensItsResultAndTheResultCallsWorkOnIt() throws Exception {
        installTimeSpy();
        ui.forget();
        // An empty settings map runs the test with its default settings. The OPEN_RESULT that
        // follows is a broadcast, so it is read without an id filter.
        ui.send("/v1/run", "/TIME_SPY_PERFORMANCE", 7, ImmutableMap.of("settings", new HashMap<>()));
        JsonNode opened = ui.next("OPEN_RESULT");
        assertEquals("TIME_SPY_PERFORMANCE", opened.path("payload").path("results").get(0).path("testName").path("javaConstantName").asText());
        JsonNode score = overallScore(opened);
        assertEquals("TIME_SPY_SCORE_P", score.path("type").asText());
        assertTrue(score.toString(), score.path("score").asDouble() > 0);

        // Asks for graphs of result 0, naming two workloads joined by "|".
        ui.send("/v1/result", "/0/graph", 7, ImmutableMap.of("workloads", "TIME_SPY_GT1|TIME_SPY_GT2"));
        assertTrue(ui.next("RESULT_GRAPH").path("payload").path("graphs").size() > 0);
        HttpResponse<byte[]> saved = UiClient.HTTP.send(HttpRequest.newBuilder(ui.uri("https", "/v1/result/save")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // A ZIP archive starts with the bytes PK, so these two characters show that the saved
        // package is a ZIP.
        assertEquals("PK", new String(saved.body(), 0, 2, StandardCharsets.ISO_8859_1));
        assertTrue(ui.get("/v1/result/export").body().contains("TIME_SPY_PERFORMANCE"));

        // the saved package opened again in each way the UI opens a file
        File file = new File(System.getProperty("java.io.tmpdir"), "saved.dm-result");
        Files.write(file.toPath(), saved.body());
        ui.forget();
        // Each load route must give back the same overall score node as the run did, which shows
        // the package survives saving and reopening. loadBroadcast answers over the websocket, not
        // in the HTTP body.
        assertEquals(200, post("/v1/result/loadBroadcast", "application/octet-stream", saved.body()).statusCode());
        assertEquals(score, overallScore(ui.next("OPEN_RESULT")));
        assertEquals(200, ui.get("/v1/result/loadBroadcastPath?path=" + URLEncoder.encode(file.getPath(), StandardCharsets.UTF_8)).statusCode());
        assertEquals(score, overallScore(ui.next("OPEN_RESULT")));
        ui.send("/v1/result", "/loadPath", 7, ImmutableMap.of("path", file.getPath()));
        assertEquals(score, overallScore(ui.next("OPEN_RESULT")));
        // The load form carries the package as Base64. It is URL-encoded as well because Base64
        // text can contain + and /, which would otherwise be read wrongly in a form body. The
        // answer comes back in the HTTP body.
        String form = "file=" + URLEncoder.encode(Base64.getEncoder().encodeToString(saved.body()), StandardCharsets.UTF_8);
        HttpResponse<String> loaded = post("/v1/result/load", "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.US_ASCII));
        assertEquals(score, overallScore(JsonUtil.getCommonMapper().readTree(loaded.body())));
        // A file that is not a result package is answered with OPEN_FAILED.
        ui.send("/v1/result", "/loadPath", 7, ImmutableMap.of("path", new File("pom.xml").getAbsolutePath()));
        assertEquals("OPEN_FAILED", ui.next("ERROR").path("payload").path("error").asText());

        // sent to the online services stand-in, which stores it and then knows it
        ui.send("/v1/result", "/submit", 7);
        JsonNode submitted = ui.next("RESULT_VALIDATION").path("payload");
        assertTrue(submitted.toString(), submitted.path("landingUrl").asText().startsWith("http://localhost:" + onlineServices.getPort()));
        assertEquals("OK", submitted.path("results").get(0).path("onlineResult").path("status").asText());
        ui.send("/v1/result", "/validate", 7);
        // validate returns the same landing URL that submit returned.
        assertEquals(submitted.path("landingUrl"), ui.next("RESULT_VALIDATION").path("payload").path("landingUrl"));
    }

    @Test
    public void anAdvancedOnlyTestIsRefusedWithABasicLicence() throws Exception {
        ui.send("/v1/run", "/TIME_SPY_EXTREME", 7, ImmutableMap.of("settings", new HashMap<>()));
        // The refusal arrives as an ERROR followed by a BAD_REQUEST, in that order.
        assertEquals("RUN_FAILED_PERMISSIONS_NOT_MET", ui.next("ERROR").path("payload").path("error").asText());
        ui.next("BAD_REQUEST");
    }

    @Test
    public void stressTestRunsAndWritesItsResult() throws Exception {
        installTimeSpy();
        // Moving the start one second earlier allows for modification times rounded down to whole
        // seconds, so a file written in this second still counts.
        long start = System.currentTimeMillis() - 1000;
        ui.forget();
        ui.send("/v1/stress-test", "/TIME_SPY_PERFORMANCE_STRESS_TEST", 7);
        File[] written;
        // Polls every 500 ms until at least one matching result file newer than start exists and
        // no run is still going; the test timeout bounds the loop.
        do {
            Thread.sleep(500);
            written = ApplicationData.getProgramDataResultsPath().listFiles((dir, name) ->
                    name.startsWith("TIME_SPY_PERFORMANCE_STRESS_TEST") && new File(dir, name).lastModified() >= start);
        } while (written.length == 0 || BenchmarkRunUtil.isRunning());
        assertEquals(1, written.length);
        // a started run is no bad request
        Thread.sleep(500);
        // Every message up to the SETTINGS reply is read and checked, so any BAD_REQUEST sent for
        // the stress-test run would fail the test.
        ui.send("/v1/settings", "/TIME_SPY_PERFORMANCE", 8);
        for (JsonNode message = ui.next(); !"SETTINGS".equals(message.path("type").asText()); message = ui.next()) {
            assertNotEquals("BAD_REQUEST", message.path("type").asText());
        }

        // each loop's average lies among that loop's frame rates; the stability is the lowest over the highest
        ResultPackageAsModelsFromZip result = new ResultPackageOpenServiceImpl().openZip(
                ByteSource.wrap(Files.readAllBytes(written[0].toPath())), written[0].getName());
        ImmutableList<Double> fps = result.getRawMonitoringDataModel().get("Benchmark/FPS");
        // Keeps only the finite values and makes them distinct, so the repeated per-sample
        // averages collapse to one value per loop. Two loops with exactly the same average would
        // collapse into one and fail the count.
        double[] averages = result.getRawMonitoringDataModel().get("Benchmark/FPS/FRAMES_PER_SECOND_AVG_PER_LOOP").stream()
                .filter(Double::isFinite).mapToDouble(Double::doubleValue).distinct().toArray();
        assertEquals(fps + " " + Arrays.toString(averages), 2, averages.length);
        // The frame-rate series separates the loops with -1.0. The first loop is everything before
        // that marker and the second is everything after it.
        int loopEnd = fps.indexOf(-1.0);
        List<List<Double>> loops = ImmutableList.of(fps.subList(0, loopEnd), fps.subList(loopEnd + 1, fps.size()));
        for (int loop = 0; loop < 2; loop++) {
            // Only positive frame rates count toward the minimum and maximum of a loop.
            DoubleSummaryStatistics rates = loops.get(loop).stream().filter(v -> v > 0).mapToDouble(Double::doubleValue).summaryStatistics();
            assertTrue(rates + " " + averages[loop], averages[loop] >= rates.getMin() && averages[loop] <= rates.getMax());
        }
        double stability = Iterables.getOnlyElement(result.getBenchmarkRunState().getResults()).getValue();
        // For example, averages of 50 and 40 give a stability of 100 × 40 / 50 = 80.
        assertEquals(100 * Math.min(averages[0], averages[1]) / Math.max(averages[0], averages[1]), stability, 1e-9);
        // Stability below 100 shows the two loops' averages differ.
        assertTrue(stability < 100);
    }

    @Test
    public void aLoopingRunWhoseResultCannotBeWrittenEndsWithThatError() throws Exception {
        installTimeSpy();
        File results = ApplicationData.getProgramDataResultsPath();
        // The real results folder is moved aside for the test and moved back in the finally block.
        File aside = new File(results.getPath() + "-aside");
        assertTrue(results.renameTo(aside));
        try {
            Files.write(results.toPath(), new byte[0]); // a file where the results folder should be
            ui.forget();
            ui.send("/v1/run", "/TIME_SPY_PERFORMANCE", 7, ImmutableMap.of("settings", ImmutableMap.of("LOOP", true)));
            assertEquals("COULD_NOT_WRITE_RESULT_FILE", ui.next("ERROR").path("payload").path("error").asText());
        } finally {
            // Removes the placeholder file first, then moves the folder back. The && skips the
            // rename when the delete fails.
            assertTrue(results.delete() && aside.renameTo(results));
        }
    }

    @Test
    public void anUnknownServiceIsABadRequest() throws Exception {
        ui.send("/v1/no-such-service", "/", 7);
        ui.next("BAD_REQUEST");
    }

    @Test
    public void uiPageHasTheApplicationNameAndServesRanges() throws Exception {
        HttpResponse<String> page = ui.get("/view.html");
        assertEquals(200, page.statusCode());
        // The page title combines the product name with Basic Edition, matching the BASIC licence.
        assertTrue(page.body(), page.body().contains("<title>" + ApplicationData.getProduct().getName() + " Basic Edition</title>"));

        // Range ends are inclusive, so bytes 0 to 14 are 15 bytes, exactly the length of <!DOCTYPE
        // html>.
        HttpResponse<String> range = ui.get("/view.html", "Range", "bytes=0-14");
        assertEquals(206, range.statusCode());
        assertEquals("<!DOCTYPE html>", range.body());
        // a media file larger than 2 GB (sparse), read at an offset above the int limit
        File large = new File("webroot/large-range-test.mp4");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 3L << 30 is 3 GiB. Only the length is set, and the write below touches just a few
            // bytes.
            file.setLength(3L << 30);
            // Integer.MAX_VALUE + 11 is 2147483658. The six bytes of beyond lie at 2147483658 to
            // 2147483663, which is the inclusive range requested below.
            file.seek(Integer.MAX_VALUE + 11L);
            file.write("beyond".getBytes(StandardCharsets.US_ASCII));
        }
        try {
            HttpResponse<String> beyond = ui.get("/large-range-test.mp4", "Range", "bytes=2147483658-2147483663");
            assertEquals(206, beyond.statusCode());
            assertEquals("beyond", beyond.body());
        } finally {
            assertTrue(large.delete());
        }
        assertEquals(404, ui.get("/missing.html").statusCode());
        // A path that climbs out of the web root is answered 400, not 404.
        assertEquals(400, ui.get("/../pom.xml").statusCode());
    }
}
