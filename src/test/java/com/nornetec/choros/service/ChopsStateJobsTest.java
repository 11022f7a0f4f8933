/*
 * Runs the DLC jobs through a real chops client against package folders made in a temporary folder
 * for each test. The client's listener records every transition in order, and when DLC work ends
 * it starts a discovery, as ChopsApi does. Tests note the list size before firing a command and
 * then scan forward from that mark for the transition they wait on. The resulting ChopsState is
 * turned into the UI's DLC and product state by the beans of one shared context. A second context
 * with a DX-reporting system-info service is built where a test needs one.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.productdb.DlcProvidedTestFlag;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.model.state.BenchmarkProblem;
import com.nornetec.choros.model.state.BenchmarkTestState;
import com.nornetec.choros.model.state.DlcState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.state.ProductStateProblem;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The DLC jobs: the chops client built as ChopsApi builds it, against a package folder the test
 * makes, and its state turned into the UI's DLC and product state by ChopsStateServiceImpl and
 * ProductStateServiceImpl as the Spring context joins them (no licence key: BASIC).
 */
public class ChopsStateJobsTest {

    private static final String TIME_SPY = "time-spy-test";
    /**
     * Offered as a package and passed to getChopsState as the main-program DLC name.
     */
    private static final String MAIN_PROGRAM = "3dm-linux-x64";

    /**
     * The rule times each test method only.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String previousHome;
    private static AnnotationConfigApplicationContext context;

    /**
     * The listener appends from the client's thread while the test thread reads by index, so the
     * list is copy-on-write. It is never cleared within a test, which is why tests work from
     * marks.
     */
    private final List<ChopsTransition> transitions = new CopyOnWriteArrayList<>();
    private File server;
    private File installDir;
    private ChopsClient client;

    /**
     * user.home is redirected before the benchmark tests load and the context is built.
     */
    @BeforeClass
    public static void start() throws IOException {
        previousHome = System.setProperty("user.home", Files.createTempDirectory("chops-home").toString());
        TestDb.loadAllBenchmarkTests();
        // as with --systeminfo=off: no DX info
        context = context(new SystemInfoServiceImpl(true));
    }

    /**
     * Registered one by one: a configuration class here would be found by the application's
     * component scan in other tests.
     */
    private static AnnotationConfigApplicationContext context(SystemInfoService systemInfoService) {
        AnnotationConfigApplicationContext services = new AnnotationConfigApplicationContext();
        // The supplier hands back the given instance, so a test can pass in a subclass.
        services.registerBean(SystemInfoService.class, () -> systemInfoService);
        services.register(LicenseKeyServiceImpl.class, OnlineServiceImpl.class, ChopsStateServiceImpl.class);
        // outside Steam: the constructor without the Steam service
        services.registerBean(ProductStateService.class, () -> new ProductStateServiceImpl());
        services.refresh();
        return services;
    }

    @AfterClass
    public static void stop() {
        context.close();
        // Puts back the user.home saved in start.
        System.setProperty("user.home", previousHome);
    }

    @Before
    public void offerPackages() throws IOException {
        server = tmp.newFolder("server");
        installDir = tmp.newFolder("chops");
        // The property is set for each test because each test gets a fresh server folder;
        // forgetServer clears it again.
        System.setProperty(ChopsServiceConfigFactory.SERVER_DIR_PROPERTY, server.getPath());
        offer(server, TIME_SPY, "1.0.0.0", "bin/workload", "#!/bin/sh\necho 1.0\n", "data/scene.txt", "scene 1.0");
        offer(server, "fire-strike-test", "1.0.0.0", "bin/workload", "#!/bin/sh\n");
        offer(server, "night-raid-test", "1.0.0.0", "bin/workload", "#!/bin/sh\n");
        offer(server, MAIN_PROGRAM, "1.0.0", "README.txt", "main program");
        offer(server, "systeminfo", "1.0.0", "README.txt", "system info");
        // Offered under another version on purpose: the client lists it, but the UI state must
        // leave it out.
        offer(server, "other-product-test", "2.0.0.0", "README.txt", "not a DLC of this product");
        // A LIVE client with an empty sideload folder and no flags; it does nothing until a
        // command is fired.
        client = client(ChopsEnvironment.LIVE, tmp.newFolder("sideload"), ImmutableSet.of());
    }

    @After
    public void forgetServer() {
        System.clearProperty(ChopsServiceConfigFactory.SERVER_DIR_PROPERTY);
    }

    /**
     * Writes dlc/package.json with the name and version, and puts each file given as a path,
     * content pair under dlc/files. Files under bin/ are made executable and the rest are not.
     * Offering again over the same folder rewrites package.json and the given files but leaves
     * other files in place.
     */
    private static void offer(File folder, String dlc, String version, String... pathsAndContents) throws IOException {
        File root = new File(folder, dlc);
        write(new File(root, "package.json"), "{\"name\": \"" + dlc + "\", \"version\": \"" + version + "\"}");
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(root, "files/" + pathsAndContents[i]);
            write(file, pathsAndContents[i + 1]);
            file.setExecutable(pathsAndContents[i].startsWith("bin/"));
        }
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Configured as ChopsApi configures it; like ChopsApi, finished DLC work starts a discovery.
     */
    private ChopsClient client(ChopsEnvironment environment, File sideloadDir, ImmutableSet<ChopsClientFlags> flags) {
        Version appVersion = ApplicationData.getVersion();
        // The product version key uses only the major and minor parts of the application version.
        ChopsClientConfig config = new ChopsClientConfig()
                .setProductVersionKey(new ProductVersionKey(ApplicationData.getProduct(), new Version(appVersion.getMajor(), appVersion.getMinor())))
                .addStateListenerFirst(transition -> {
                    transitions.add(transition);
                    if (transition.isFromTo(OverallState.WORKING_ON_DLCS, OverallState.IDLE_DISCOVERY_DONE)) {
                        // Like ChopsApi, finished DLC work starts a discovery; the DLC tests wait
                        // for that discovery rather than for the work itself.
                        client.fireCommand(OverallCommand.START_DISCOVERY);
                    }
                })
                .setInstallDir(installDir)
                .setEnv(environment)
                .setSideloadDir(sideloadDir);
        // The flags are set apart from the chained setters.
        config.setClientFlags(flags);
        return new ChopsClientImpl(config);
    }

    private ChopsState discover() throws InterruptedException {
        // The mark is taken before the command fires, so transitions that happen before the wait
        // starts are still scanned.
        int mark = transitions.size();
        client.fireCommand(OverallCommand.START_DISCOVERY);
        return awaitDiscovery(mark);
    }

    /**
     * Fires the command and waits for the discovery that follows the work.
     */
    private ChopsState run(String dlc, DlcCommand command) throws InterruptedException {
        int mark = transitions.size();
        client.fireCommand(new ChopsDlcToProductBindingKey(dlc), command);
        return awaitDiscovery(mark);
    }

    private ChopsState awaitDiscovery(int mark) throws InterruptedException {
        // Returns the new state of the first transition after the mark from DISCOVERY_SUCCESS to
        // IDLE_DISCOVERY_DONE.
        return await(mark, t -> t.isFromTo(OverallState.DISCOVERY_SUCCESS, OverallState.IDLE_DISCOVERY_DONE)).getNewState();
    }

    private ChopsTransition await(int mark, Predicate<ChopsTransition> wanted) throws InterruptedException {
        // Scans transitions in order from the mark and returns the first one that matches,
        // skipping the rest. It sleeps 10 ms whenever it has caught up with the list. It never
        // returns null and is bounded only by the test timeout.
        for (int i = mark; ; i++) {
            while (i >= transitions.size()) {
                Thread.sleep(10);
            }
            if (wanted.test(transitions.get(i))) {
                return transitions.get(i);
            }
        }
    }

    private static ChopsDlcToProductBindingKey key(String dlc) {
        return new ChopsDlcToProductBindingKey(dlc);
    }

    private static DlcState uiDlc(ChopsState state, String dlc) {
        // Returns null when the UI state does not list the DLC; the other-product package is such
        // a case.
        return context.getBean(ChopsStateService.class).getChopsState(state, MAIN_PROGRAM).getDlcs().stream()
                .filter(d -> d.getDlcName().equals(dlc)).findFirst().orElse(null);
    }

    private static BenchmarkTestState test(ProductState productState, String test) {
        // Finds the first benchmark entry for the test given by its Java constant name.
        return productState.findFirstBenchmarkForTest(TestDb.getTestByJavaConstantName(test));
    }

    private File installed(String dlc, String path) {
        return new File(installDir, "dlc/" + dlc + "/" + path);
    }

    @Test
    public void discoveryListsTheOfferedDlcs() throws InterruptedException {
        int mark = transitions.size();
        client.fireCommand(OverallCommand.START_DISCOVERY);
        // the listener already knows, and the first transition is a discovering one
        assertEquals(OverallState.DISCOVERING, transitions.get(mark).getOverallState());
        ChopsState state = awaitDiscovery(mark);

        // Exactly one stop-discovery transition has been recorded.
        assertEquals(1, transitions.stream().filter(ChopsTransition::isStopDiscovery).count());
        assertEquals(InstallState.INSTALL_AVAILABLE, state.getDlcInstallState(key(TIME_SPY)));
        assertEquals(InstallState.INSTALL_AVAILABLE, state.getDlcInstallState(key("other-product-test")));
        assertEquals(new Version("1.0.0.0"), state.getDlcVersion(key(TIME_SPY)));
        // No installed version exists yet, so the current version is null.
        assertNull(state.getCurrentDlcVersion(key(TIME_SPY)));

        // the UI lists only the product's DLCs; under BASIC no test DLC may be installed
        com.nornetec.choros.model.state.ChopsState ui = context.getBean(ChopsStateService.class).getChopsState(state, MAIN_PROGRAM);
        assertEquals(MAIN_PROGRAM, ui.getMainProgramDlcName());
        assertNull(uiDlc(state, "other-product-test"));
        assertEquals(InstallState.NOT_AVAILABLE_DUE_TO_LICENSE, uiDlc(state, TIME_SPY).getInstallState());
        assertEquals(InstallState.INSTALL_AVAILABLE, uiDlc(state, MAIN_PROGRAM).getInstallState());
        assertEquals("1.0", uiDlc(state, TIME_SPY).getVersion().toString());
        assertEquals(ImmutableList.of("TIME_SPY_PERFORMANCE", "TIME_SPY_EXTREME", "TIME_SPY_CUSTOM", "TIME_SPY_PERFORMANCE_STRESS_TEST"),
                uiDlc(state, TIME_SPY).getBenchmarkTests());

        ProductState product = context.getBean(ProductStateService.class).getProductState(state);
        // The product state still calls the test installable, while the UI DLC state above says
        // the licence forbids it.
        assertEquals(InstallState.INSTALL_AVAILABLE, test(product, "TIME_SPY_PERFORMANCE").getInstallState());
    }

    @Test
    public void installCopiesTheDlcAndItsBasicTestsBecomeRunnable() throws Exception {
        // A discovery comes first because a DLC command before any discovery is refused.
        discover();
        int mark = transitions.size();
        ChopsState state = run(TIME_SPY, DlcCommand.INSTALL);

        assertEquals("scene 1.0", read(installed(TIME_SPY, "data/scene.txt")));
        assertTrue(installed(TIME_SPY, "bin/workload").canExecute());
        ChopsTransition lastWork = await(mark, t -> t.isFromTo(OverallState.WORKING_ON_DLCS, OverallState.IDLE_DISCOVERY_DONE));
        // Every transition from the mark up to the end of the work is a working-on-DLCs one, so no
        // discovery ran in between.
        assertTrue(transitions.subList(mark, transitions.indexOf(lastWork)).stream().allMatch(ChopsTransition::isNowWorkingOnDlcs));
        assertEquals(100, lastWork.getNewState().getDlcProgress(key(TIME_SPY)).getPercentage());
        assertEquals(InstallState.INSTALLED, state.getDlcInstallState(key(TIME_SPY)));
        assertEquals(new Version("1.0.0.0"), state.getCurrentDlcVersion(key(TIME_SPY)));
        // The UI shows the client's INSTALLED as FIXED_INSTALL.
        assertEquals(InstallState.FIXED_INSTALL, uiDlc(state, TIME_SPY).getInstallState());

        ProductState product = context.getBean(ProductStateService.class).getProductState(state);
        BenchmarkTestState performance = test(product, "TIME_SPY_PERFORMANCE");
        assertEquals(InstallState.INSTALLED, performance.getInstallState());
        assertTrue(performance.isRunnable());
        assertEquals(ImmutableList.of(), performance.getProblems());
        BenchmarkTestState extreme = test(product, "TIME_SPY_EXTREME");
        assertFalse(extreme.isRunnable());
        // TIME_SPY_EXTREME is installed too but cannot run under BASIC; the licence is its only
        // problem.
        assertEquals(ImmutableList.of(BenchmarkProblem.ADVANCED_LICENSE_REQUIRED), extreme.getProblems());
    }

    @Test
    public void repairRestoresADeletedFile() throws Exception {
        discover();
        run(TIME_SPY, DlcCommand.INSTALL);
        assertTrue(installed(TIME_SPY, "data/scene.txt").delete());

        // a damaged install needs the package again
        assertEquals(InstallState.UPDATE_REQUIRED, discover().getDlcInstallState(key(TIME_SPY)));
        ChopsState state = run(TIME_SPY, DlcCommand.REPAIR);

        assertEquals("scene 1.0", read(installed(TIME_SPY, "data/scene.txt")));
        assertEquals(InstallState.INSTALLED, state.getDlcInstallState(key(TIME_SPY)));
    }

    @Test
    public void uninstallRemovesTheDlc() throws Exception {
        discover();
        run(TIME_SPY, DlcCommand.INSTALL);
        ChopsState state = run(TIME_SPY, DlcCommand.UNINSTALL);

        // Uninstall removes the DLC's whole folder.
        assertFalse(new File(installDir, "dlc/" + TIME_SPY).exists());
        assertEquals(InstallState.INSTALL_AVAILABLE, state.getDlcInstallState(key(TIME_SPY)));
        assertNull(state.getCurrentDlcVersion(key(TIME_SPY)));
        assertEquals(InstallState.INSTALL_AVAILABLE,
                test(context.getBean(ProductStateService.class).getProductState(state), "TIME_SPY_PERFORMANCE").getInstallState());
    }

    @Test
    public void aNewerPackageShowsAsAnUpdate() throws Exception {
        discover();
        run(TIME_SPY, DlcCommand.INSTALL);
        // The scene file is removed from the server before 1.1 is offered, since offer leaves
        // files it is not given in place. The update must then remove the scene from the install.
        new File(server, TIME_SPY + "/files/data/scene.txt").delete();
        offer(server, TIME_SPY, "1.1.0.0", "bin/workload", "#!/bin/sh\necho 1.1\n");

        ChopsState state = discover();
        assertEquals(InstallState.UPDATE_REQUIRED, state.getDlcInstallState(key(TIME_SPY)));
        assertEquals(new Version("1.1.0.0"), state.getDlcVersion(key(TIME_SPY)));
        assertEquals(new Version("1.0.0.0"), state.getCurrentDlcVersion(key(TIME_SPY)));
        assertEquals(InstallState.UPDATE_REQUIRED, uiDlc(state, TIME_SPY).getInstallState());
        // The UI and the product state both show the offered 1.1, not the installed 1.0.
        assertEquals("1.1", uiDlc(state, TIME_SPY).getVersion().toString());
        assertEquals("1.1", test(context.getBean(ProductStateService.class).getProductState(state), "TIME_SPY_PERFORMANCE")
                .getVersion().toString());

        state = run(TIME_SPY, DlcCommand.INSTALL);
        assertEquals(InstallState.INSTALLED, state.getDlcInstallState(key(TIME_SPY)));
        assertEquals("#!/bin/sh\necho 1.1\n", read(installed(TIME_SPY, "bin/workload")));
        assertFalse(installed(TIME_SPY, "data/scene.txt").exists());
    }

    @Test
    public void aNewerSideloadedPackageInstallsItselfOnce() throws Exception {
        File sideload = tmp.newFolder("sideloaded");
        offer(sideload, "night-raid-test", "1.0.0.0", "bin/workload", "#!/bin/sh\necho sideloaded\n");
        // as the command line sets it up: no update server
        client = client(ChopsEnvironment.NO_NET, sideload, ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE));

        int mark = transitions.size();
        client.fireCommand(OverallCommand.START_DISCOVERY);
        // Waits for the sideload install to finish, then for the discovery the listener starts
        // after it.
        ChopsTransition workDone = await(mark, t -> t.isFromTo(OverallState.WORKING_ON_DLCS, OverallState.IDLE_DISCOVERY_DONE));
        ChopsState state = awaitDiscovery(transitions.indexOf(workDone));

        assertEquals("#!/bin/sh\necho sideloaded\n", read(installed("night-raid-test", "bin/workload")));
        // Only the sideloaded DLC appears in the state; nothing from the server folder does.
        assertEquals(ImmutableSet.of(key("night-raid-test")), state.getDlcInstallStateMap().keySet());
        assertEquals(InstallState.INSTALLED, state.getDlcInstallState(key("night-raid-test")));
        discover();
        // The extra discovery starts no new work: exactly one move from idle to working has been
        // recorded.
        assertEquals(1, transitions.stream().filter(t -> t.isFromTo(OverallState.IDLE_DISCOVERY_DONE, OverallState.WORKING_ON_DLCS)).count());
    }

    @Test
    public void commandsInTheWrongStateFailOrAreIgnored() throws Exception {
        // Each refused command must throw and leave the state as it was, as assertRefused checks.
        assertRefused(() -> client.fireCommand(key(TIME_SPY), DlcCommand.INSTALL)); // before any discovery
        discover();
        assertRefused(() -> client.fireCommand(key(TIME_SPY), DlcCommand.UNINSTALL)); // not installed
        assertRefused(() -> client.fireCommand(key("unknown-test"), DlcCommand.INSTALL)); // not offered

        // With IGNORE_COMMANDS_IN_WRONG_STATE the same early install is dropped instead: no
        // transition is recorded and the state stays INITIAL.
        client = client(ChopsEnvironment.LIVE, null, ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE));
        int mark = transitions.size();
        client.fireCommand(key(TIME_SPY), DlcCommand.INSTALL);
        assertEquals(mark, transitions.size());
        assertEquals(ChopsState.INITIAL, client.getState());
    }

    /**
     * Expects IllegalStateException with the state unchanged. The AssertionError from fail is not
     * caught here, so an accepted command fails the test.
     */
    private void assertRefused(Runnable command) {
        ChopsState before = client.getState();
        try {
            command.run();
            fail("command accepted");
        } catch (IllegalStateException expected) {
            assertEquals(before, client.getState());
        }
    }

    @Test
    public void productStateRules() throws Exception {
        ChopsState state = discover();
        ProductStateService products = context.getBean(ProductStateService.class);

        // licence: only a developer may override the licence type, so the ADVANCED test stays refused
        products.setOverrideLicenseType(LicenseType.PROFESSIONAL);
        assertEquals(ImmutableList.of(BenchmarkProblem.ADVANCED_LICENSE_REQUIRED),
                test(products.getProductState(state), "TIME_SPY_EXTREME").getProblems());

        // missing DX info: a product problem, only licence problems per test, the default recommendation
        ProductState noDx = products.getProductState(state);
        assertEquals(ImmutableList.of(ProductStateProblem.DX_INFO_MISSING), noDx.getProblems());
        assertTrue(test(noDx, "TIME_SPY_PERFORMANCE").getFlags().contains(DlcProvidedTestFlag.RECOMMENDED));
        assertFalse(test(noDx, "TIME_SPY_PERFORMANCE_STRESS_TEST").getFlags().contains(DlcProvidedTestFlag.RECOMMENDED_STRESS_TEST));
        // before any chops state: no product problems and nothing discovered
        ProductState initial = products.getProductState(null);
        assertEquals(ImmutableList.of(), initial.getProblems());
        assertEquals(InstallState.NOT_DISCOVERED, test(initial, "TIME_SPY_PERFORMANCE").getInstallState());

        // with a DX12 card the first runnable test is recommended and its stress test paired with it
        Document adapters = XmlUtil.stringToDocument("<GraphicsDeviceCaps><Adapter><DxFeatureLevel>D3D_FEATURE_LEVEL_12_0</DxFeatureLevel>"
                + "<Description>Card</Description><DedicatedVideoMemory>8589934592</DedicatedVideoMemory></Adapter></GraphicsDeviceCaps>");
        // A second context whose system-info service reports the parsed adapter as its initial DX
        // info. try-with-resources closes it after the checks.
        try (AnnotationConfigApplicationContext withDx = context(new SystemInfoServiceImpl(true) {
            @Override
            public DxInfo getInitialDxInfo() {
                return getDxInfo(adapters);
            }
        })) {
            // Built from the same chops state as above, so only the DX info differs.
            ProductState dx = withDx.getBean(ProductStateService.class).getProductState(state);
            assertEquals(ImmutableList.of(), dx.getProblems());
            assertTrue(test(dx, "TIME_SPY_PERFORMANCE").getFlags().contains(DlcProvidedTestFlag.RECOMMENDED));
            // Only one performance test is recommended, and Fire Strike is not it.
            assertFalse(test(dx, "FIRE_STRIKE_PERFORMANCE").getFlags().contains(DlcProvidedTestFlag.RECOMMENDED));
            assertTrue(test(dx, "TIME_SPY_PERFORMANCE_STRESS_TEST").getFlags().contains(DlcProvidedTestFlag.RECOMMENDED_STRESS_TEST));
        }
    }
}
