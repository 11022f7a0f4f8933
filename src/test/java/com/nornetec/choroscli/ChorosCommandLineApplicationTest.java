/*
 * Runs the command-line program as separate JVMs through run, each with user.home and
 * java.io.tmpdir in a fresh temp folder and the local online-services flag set. The tests assert
 * on the combined output it prints and on the files it leaves under the product folder. Files one
 * run writes, such as the licence, DLCs and settings, are seen by the next run in the same test.
 * Publishing is instead driven in this JVM: the program's Spring context is built by hand and the
 * runner's private publish method is called, because the licence check blocks the command-line
 * route. resultPackage writes a small result package for the export and publish tests.
 */
package com.nornetec.choroscli;

import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.resultpackage.ResultPackageWriter;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.DocumentSearcher;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.service.OnlineService;
import com.nornetec.choros.service.OnlineServiceImpl;
import com.google.common.collect.Lists;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.OnlineServicesStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The command-line program started as the README starts it, one process per command line (its
 * settings are per process), with user.home in a temp folder and the online services pointed at
 * this machine.
 */
public class ChorosCommandLineApplicationTest {

    /**
     * Set above one child wait of 60 seconds. Tests that start several children rely on each of
     * them finishing quickly.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * home is the child's home folder. product is the folder inside it where the program keeps the
     * licence file, the settings, customPathInUse.txt and the default DLC folder.
     */
    private File home;
    private File product;

    @Before
    public void makeHome() throws Exception {
        home = tmp.newFolder("home");
        product = new File(home, ".chops/UL/DM");
    }

    private String run(String... arguments) throws Exception {
        // Both the home and the temp folder point at the per-test folder, so nothing the child
        // writes lands outside it.
        List<String> command = Lists.newArrayList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.io.tmpdir=" + home, "-Dchoros.online.local=true",
                "-cp", System.getProperty("java.class.path"), ChorosCommandLineApplication.class.getName());
        command.addAll(Lists.newArrayList(arguments));
        File output = tmp.newFile();
        // Standard error is merged into standard output and both go to a file. The child cannot
        // block on a full pipe, and the text keeps the order in which it was printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // If the child outlives 60 seconds, the message still running shows and
            // destroyForcibly then ends it.
            assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // Every command must exit with status 0, including those that print ERROR. The output is
        // the assertion message, so a failure shows what the program printed.
        assertEquals(text, 0, process.exitValue());
        return text;
    }

    @Test
    public void helpAndAnUnknownOptionPrintTheOptions() throws Exception {
        String help = run("--help");
        assertTrue(help, help.startsWith("usage: ChorosCommandLineApplication [options]"));
        assertTrue(help, help.contains("--definition <file>") && help.contains("--register <key>"));

        // --loop 2 is valid, so the error names only --bogus, and the usage text follows the error
        // on the next line.
        String unknown = run("--loop", "2", "--bogus");
        assertTrue(unknown, unknown.contains("ERROR  unrecognized option: --bogus\nusage:"));
    }

    @Test
    public void anExportOrAnInputAloneIsAnError() throws Exception {
        File export = new File(tmp.getRoot(), "export.xml");
        String output = run("--export", export.getPath());
        // --export needs an input or definition file. The program stops before writing, so the
        // export file never appears.
        assertTrue(output, output.contains("ERROR Input or definition file must be defined.\nusage:"));
        assertFalse(export.exists());

        output = run("--in", export.getPath());
        assertTrue(output, output.contains("ERROR Input or output files must be defined.\nusage:"));
        // --loop must be a whole number, and the message quotes the rejected text.
        output = run("--definition", "def.xml", "--loop", "x");
        assertTrue(output, output.contains("ERROR --loop needs a whole number, not 'x'\nusage:"));
    }

    @Test
    public void aKeyIsRefusedByTheLicenceServerAndNothingIsLeftToUnregister() throws Exception {
        // Bound to a fixed port, unlike the publishing test's port 0, because the child process is
        // given no port and has only the local flag to go on.
        OnlineServicesStandIn standIn = new OnlineServicesStandIn(8800, tmp.newFolder("received").toPath());
        try {
            String output = run("--register", "3DM-ABCD-EFGH-IJKL-MNOP", "--unregister");
            // The refusal is the last line printed, so --unregister produced nothing after it,
            // which the next assertion confirms.
            assertTrue(output, output.endsWith("ERROR Failed to register: license.validation.failed\n"));
            assertFalse(output, output.contains("Unregistered"));
        } finally {
            standIn.stop();
        }
        // File.length is 0 both for an empty file and for no file, so this holds whether the
        // licence file was left empty or never written.
        assertEquals(0, new File(product, "license.json").length());
    }

    @Test
    public void runningADefinitionNeedsAProfessionalLicenceEvenAsATestRun() throws Exception {
        File definition = tmp.newFile("definition.xml");
        // A definition naming a single test, with single-quoted XML attributes.
        Files.write(definition.toPath(), "<benchmark_run><tests><test name='TIME_SPY_PERFORMANCE'/></tests></benchmark_run>"
                .getBytes(StandardCharsets.UTF_8));
        File result = new File(tmp.getRoot(), "result.dm-result");

        // A fresh home has no licence key, so even --testrun is refused before any result is
        // written.
        String output = run("--definition", definition.getPath(), "--out", result.getPath(), "--testrun");
        assertTrue(output, output.contains("ERROR Professional or Developer license key required for command line access"));
        assertFalse(result.exists());
    }

    private File resultPackage() throws Exception {
        TestDb.loadAllBenchmarkTests();
        BenchmarkRunState state = new BenchmarkRunState();
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, "1.0.0 64"));
        state.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.BENCHMARK_RUN_ID, UUID.randomUUID().toString()));
        state.addBenchmarkTestInfoItem(new BenchmarkTestInfoItem(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE, null, true));
        // The filter drops TIME_SPY_CPU, so only the other workloads enter the state; the loop
        // below fills the first two of them.
        BenchmarkRunStateBuilder.complementBenchmarkRunState(state, new ClasspathBenchmarkTestDefRepository(),
                type -> type != WorkloadType.TIME_SPY_CPU, null,
                BenchmarkRunStateBuilder.createEnvironmentParameters(4, tmp.getRoot().getPath(), null, 0, 1920, 1080, false, Product.DM));
        for (int i = 0; i < 2; i++) {
            // Each workload gets an OK result of 50 whose result type is the one named after its
            // workload type.
            WorkloadResult result = new WorkloadResult(0, Status.OK);
            result.setPrimaryResultItem(new TypedWorkloadResultItem(TestDb.findResultTypeByJavaConstantName(
                    state.findByIndex(i).getType().name()), 50, 0.5, Status.OK, null));
            state.findByIndex(i).addResult(result);
        }
        // The name is built by ResultPackageWriter.fileName for the same product the package is
        // written for.
        File resultPackage = new File(tmp.getRoot(), ResultPackageWriter.fileName("result", Product.DM));
        new ResultPackageWriter().write(resultPackage, Product.DM, state, null, new CsvWriter().toBytes());
        return resultPackage;
    }

    @Test
    public void aResultPackageExportsToXml() throws Exception {
        File resultPackage = resultPackage();
        File export = new File(tmp.getRoot(), "export.xml");

        String output = run("--in", resultPackage.getPath(), "--export", export.getPath());
        assertTrue(output, output.endsWith("INFO  export completed\n"));
        try (FileInputStream in = new FileInputStream(export)) {
            DocumentSearcher xml = new DocumentSearcher(XmlUtil.streamToDocument(in));
            // The export must hold a TIME_SPY_GRAPHICS_SCORE_P score with ui_value 5000, computed
            // by the program from the two workload results of 50.
            assertEquals("5000", xml.xpath("/results/result/test[@name='TIME_SPY_PERFORMANCE']/score[@type='TIME_SPY_GRAPHICS_SCORE_P']/@ui_value"));
        }
    }

    /**
     * Publishing begins behind the licence check: ONLY_PUBLISH is refused with the BASIC licence, so
     * the runner's publish is called directly, in the program's context, against the online stand-in.
     */
    @Test
    public void publishingSubmitsAResultPackageAndLogsItsLandingUrl() throws Exception {
        File resultPackage = resultPackage();
        File received = tmp.newFolder("received");
        // Port 0 lets the server pick a free port, read back through getPort for the base URL and
        // the expected log line.
        OnlineServicesStandIn standIn = new OnlineServicesStandIn(0, received.toPath());
        // Changed in this JVM because the context below runs here, not in a child. It is restored
        // in the finally block together with the flag and the appender.
        String previousHome = System.setProperty("user.home", home.getPath());
        // Set before refresh builds the beans, and set back to false in the finally block, since
        // other tests in the same JVM share the static.
        ChorosConfiguration.systemInfoDisabled = true;
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        // A ListAppender on the command_line logger keeps every event, so the last one shows what
        // the runner reported.
        Logger commandLine = (Logger) LoggerFactory.getLogger("command_line");
        commandLine.addAppender(logged);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.register(ChorosConfiguration.class);
            context.scan(ChorosCommandLineApplication.class.getPackage().getName());
            // Adds a ParsedArguments bean built from the arguments the runner should see; refresh
            // then builds the configuration, the scanned command-line package and this bean.
            context.registerBean(ParsedArguments.class, () -> new ParsedArguments(new String[] {"--in", resultPackage.getPath(), "--online"}));
            context.refresh();
            ((OnlineServiceImpl) ((Advised) context.getBean(OnlineService.class)).getTargetSource().getTarget())
                    .setBaseUrl("http://localhost:" + standIn.getPort() + "/");
            // getSingletonTarget unwraps the proxy so that the private publish method can be
            // invoked on the runner object itself.
            AbstractCommandLineRunner runner = (AbstractCommandLineRunner) AopProxyUtils.getSingletonTarget(
                    context.getBean("abstractCommandLineRunner"));

            // With no licence in the home, ONLY_PUBLISH stops at the licence check and the server
            // receives nothing.
            runner.runOp(CommandLineOperation.ONLY_PUBLISH);
            assertEquals("Professional or Developer license key required for command line access",
                    logged.list.get(logged.list.size() - 1).getFormattedMessage());
            assertEquals(0, received.list().length);

            Method publish = AbstractCommandLineRunner.class.getDeclaredMethod("publish", File.class);
            publish.setAccessible(true);
            // The received copy, stored as result-1.zip, must match the package byte for byte. The
            // runner then logs the landing URL taken from the server's reply.
            publish.invoke(runner, resultPackage);
            assertArrayEquals(Files.readAllBytes(resultPackage.toPath()), Files.readAllBytes(new File(received, "result-1.zip").toPath()));
            assertEquals("result published: http://localhost:" + standIn.getPort() + "/result/result-1",
                    logged.list.get(logged.list.size() - 1).getFormattedMessage());

            try {
                // A plain text file is rejected. Method.invoke wraps the exception, so its cause
                // carries the message.
                publish.invoke(runner, tmp.newFile("notes.txt"));
                fail("published a file that is not a result package");
            } catch (InvocationTargetException e) {
                assertEquals("Not a result package: notes.txt", e.getCause().getMessage());
            }
            // Still one file: the rejected file was never sent.
            assertEquals(1, received.list().length);
        } finally {
            context.close();
            commandLine.detachAppender(logged);
            ChorosConfiguration.systemInfoDisabled = false;
            System.setProperty("user.home", previousHome);
            standIn.stop();
        }
    }

    @Test
    public void dlcsInstallFromASideloadFolderMoveToANewPathAndUninstall() throws Exception {
        File sideload = tmp.newFolder("sideload");
        // A sideloaded DLC is a folder named after it, with a package.json naming it and its files
        // under files/. Install copies what is under files/ into chops/dlc/<name>/.
        File workload = new File(sideload, "night-raid-test/files/bin/workload");
        assertTrue(workload.getParentFile().mkdirs());
        Files.write(workload.toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sideload, "night-raid-test/package.json").toPath(),
                "{ \"name\": \"night-raid-test\", \"version\": \"1.0.0.0\" }".getBytes(StandardCharsets.UTF_8));

        String output = run("--install", sideload.getPath());
        assertTrue(output, output.contains("INFO  Installing DLCs 100% completed"));
        assertTrue(new File(product, "chops/dlc/night-raid-test/bin/workload").isFile());

        File moved = new File(tmp.getRoot(), "dlcs");
        // The path is passed with spaces on both sides. The path stored below has none, so the
        // program trims it.
        run("--chopspath", " " + moved + " ");
        assertTrue(new File(moved, "dlc/night-raid-test/bin/workload").isFile());
        // customPathInUse.txt must hold exactly the new path, with nothing around it, and the DLC
        // files must now be under that path.
        assertEquals(moved.getPath(), new String(Files.readAllBytes(new File(product, "customPathInUse.txt").toPath()), StandardCharsets.UTF_8));

        run("--uninstall");
        // Uninstall removes the dlc folder at the moved path, so it follows the path set by
        // --chopspath.
        assertFalse(new File(moved, "dlc").exists());
    }

    @Test
    public void theLanguageIsAddedToTheApplicationSettingsThenChanged() throws Exception {
        // The surrounding spaces are trimmed. With no settings file yet, this first run creates
        // one that holds only the language.
        run("--language", " de ");
        assertEquals("de", languageSetting());
        run("--language", "fr");
        // The second run replaces the value instead of adding another setting, which
        // languageSetting checks by expecting exactly one setting.
        assertEquals("fr", languageSetting());

        // Replaces the settings file with one that holds only ENABLE_AUDIO, to check that a
        // language run keeps the other settings.
        Files.write(settingsFile().toPath(), "[{\"settingClassifier\":\"USER_EDITABLE_REGULAR\",\"type\":\"ENABLE_AUDIO\",\"valueSet\":{\"valueType\":\"BOOLEAN\",\"value\":true}}]"
                .getBytes(StandardCharsets.UTF_8));
        run("--language", "it");
        SettingTemplate[] settings = JsonUtil.getCommonMapper().readValue(settingsFile(), SettingTemplate[].class);
        assertEquals(2, settings.length);
        assertEquals(SettingType.ENABLE_AUDIO, settings[0].getType());
        // The existing setting keeps its place, and LANGUAGE is appended after it.
        assertEquals(SettingType.LANGUAGE, settings[1].getType());
        assertEquals("it", settings[1].getStringValue());
    }

    private File settingsFile() {
        // The file is found by its app-settings-v prefix, whatever follows it. [0] takes the first
        // match and throws if the folder holds none.
        return product.listFiles((folder, name) -> name.startsWith("app-settings-v"))[0];
    }

    private String languageSetting() throws Exception {
        SettingTemplate[] settings = JsonUtil.getCommonMapper().readValue(settingsFile(), SettingTemplate[].class);
        // Expects exactly one setting, so this only suits files written by language runs alone.
        assertEquals(1, settings.length);
        assertEquals(SettingType.LANGUAGE, settings[0].getType());
        return settings[0].getStringValue();
    }
}
