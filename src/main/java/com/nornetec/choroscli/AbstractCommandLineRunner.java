/*
 * Runs the command-line operations in the order they were parsed: export result packages to XML,
 * install, migrate or uninstall DLCs through a Chops client, register or unregister license keys,
 * run benchmarks (optionally looping, publishing and exporting each result), publish a result, and
 * change the language or the DLC path. run() sets global flags and then hands each operation to
 * runOp, which logs and swallows failures so the later operations still run. The DLC operations
 * build a Chops client with this object as its first state listener. onTransition stores each new
 * state under chopsStateLock and notifies, while waitForChopsState blocks on that same lock until
 * the wanted overall state arrives. Benchmark runs turn a definition XML into a BenchmarkRunState,
 * overlay command-line settings and system information on it, check the license of each test, and
 * then pass it to BenchmarkRunUtil.
 */
package com.nornetec.choroscli;

import com.nornetec.arielle.benchmarkresult.ExportService;
import com.nornetec.arielle.benchmarkresult.impl.BenchmarkResultConfig;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.structure.SettingClassifier;
import com.nornetec.arielle.model.structure.SettingTemplate;
import com.nornetec.arielle.model.structure.TextValue;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.quirks.QuirksMode;
import com.nornetec.arielle.quirks.impl.QuirksModeImpl;
import com.nornetec.arielle.resultpackage.ResultPackageOpenService;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.Pair;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.UpdateProgressModel;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.choros.apis.ResultStorageApi;
import com.nornetec.choros.events.BenchmarkRunEvent;
import com.nornetec.choros.model.BenchmarkRunModel;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.UrlParameterType;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;
import com.nornetec.choros.model.type.BenchmarkRunMode;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.service.BrandMigrationServiceImpl;
import com.nornetec.choros.service.ClientStateService;
import com.nornetec.choros.service.ClientStateServiceImpl;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.OnlineService;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.BenchmarkRunUtil;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * Spring bean that gets the arguments, event publisher and license service through its constructor
 * and its other services by field injection, so those field-injected services are not yet set
 * while the constructor runs.
 */
@Component
public class AbstractCommandLineRunner implements ApplicationListener<BenchmarkRunEvent>, SmartLifecycle, ChopsStateListener {

    /**
     * The logger uses the fixed name "command_line" rather than the class name, so logging
     * configuration has to target that name to route this output.
     */
    private static final Logger log = LoggerFactory.getLogger("command_line");

    private final ApplicationContext applicationContext;
    /**
     * Parsed command line; every operation branch reads its paths, flags and counts from here.
     */
    private final ParsedArguments args;
    private ApplicationEventPublisher publisher;

    @Autowired
    private ResultPackageOpenService openService;

    @Autowired
    private ExportService exportService;

    @Autowired
    ClientStateService clientStateService;

    @Autowired
    SystemInfoService systemInfoService;

    @Autowired
    private OnlineService onlineService;

    private LicenseKeyService licenseKeyService;

    /**
     * Replaced with a new client each time uninstallEverything or installDlc runs; doDiscovery and
     * the wait loops act on whichever client was built last.
     */
    private ChopsClient chopsClient;
    /**
     * Written only in onTransition while holding chopsStateLock; waitForChopsState and installDlc
     * read it to learn the client's current overall state and the DLC state map.
     */
    private ChopsState latestChopsState;
    /**
     * Monitor for wait/notifyAll between the Chops listener thread and the waiting command thread;
     * it also guards lastProgress and dlcsBeingInstalled.
     */
    private final Object chopsStateLock = new Object();
    /**
     * Starts at -1 so the first reported percentage (0 to 100) always differs from it and gets
     * logged.
     */
    private int lastProgress = -1;
    /**
     * Set when a discovery stops to the keys whose install state is updateable; onTransition
     * combines the progress of only these DLCs when it logs install progress.
     */
    private List<ChopsDlcToProductBindingKey> dlcsBeingInstalled;
    /**
     * The overall license type must be in this list for RUN_BENCHMARK and ONLY_PUBLISH, and each
     * test's license type must be in it unless the application is in test-run mode.
     */
    private static final ImmutableList<LicenseType> PRO_OR_DEV_LICENSE_TYPES =
        ImmutableList.of(LicenseType.PROFESSIONAL,
                         LicenseType.SITE,
                         LicenseType.DEVELOPER,
                         LicenseType.PROFESSIONAL_ALL,
                         LicenseType.PROFESSIONAL_DATED,
                         LicenseType.PROFESSIONAL_DATED_ALL);

    @Autowired
    public AbstractCommandLineRunner(ApplicationContext applicationContext, ParsedArguments args, ApplicationEventPublisher publisher, LicenseKeyService licenseKeyService) {
        this.applicationContext = applicationContext;
        this.args = args;
        this.publisher = publisher;
        this.licenseKeyService = licenseKeyService;
    }

    /**
     * The trace flag and GPU count go into ApplicationData before any operation runs, so every
     * later step sees them. The init-completed event is published after all operations, even
     * failed ones, because runOp catches their exceptions.
     */
    public void run() {
        ApplicationData.setTrace(args.isTrace());
        ApplicationData.setGpuCount(args.getGpuCount());

        args.getOperations().stream().forEachOrdered(this::runOp);
        publisher.publishEvent(new BenchmarkRunEvent(this, BenchmarkRunEvent.BenchmarkEventType.BENCHMARK_INIT_COMPLETED));

    }

    /**
     * runs an operation from the command line, handling exceptions from bad inputs etc..
     * rather than crashing the application we handle errors here, this prevents issues like corrupt
     * definition files causing the application to crash erroring out (like in the case of a bad command line parameter)
     *
     * */
    protected void runOp(CommandLineOperation op) {
        // An IllegalArgumentException has its own message logged as an error; any other exception
        // gets only a generic message. Stack traces appear only at trace level, and the next
        // operation still runs.
        try {
            runOp_(op);
        }
        catch(IllegalArgumentException iae) {
            log.error(iae.getMessage());
            log.trace("illegal argument exception", iae);
        }
        catch (Exception e) {
            log.error("encountered error while running the benchmark");
            log.trace("error details",e);
        }
    }

    private void runOp_(CommandLineOperation op) throws Exception {
        // No default branch, so an operation value not listed here does nothing.
        switch (op) {
            case EXPORT:
                // Without an input path, EXPORT does nothing and logs nothing.
                if (args.getInputPath() != null) {
                    File inputFile = new File(args.getInputPath());
                    export(inputFile);
                }
                break;
            case UNINSTALL:
                uninstallEverything();
                break;
            case INSTALL_SIDELOADABLES:
                // DLCs are migrated first only when the old path exists, no custom Chops path is
                // set, and the default DLC folder is missing or empty; MIGRATE_DLCS repeats this
                // guard, so calling it directly is guarded too.
                if(ApplicationData.isOldNornetecPathPresent() && !ApplicationData.isCustomChopsPathDefined() && !dlcsAlreadyInstalled()) {
                    runOp_(CommandLineOperation.MIGRATE_DLCS);
                }

                installDlc();
                break;
            case MIGRATE_DLCS:
                if(ApplicationData.isOldNornetecPathPresent() && !ApplicationData.isCustomChopsPathDefined() && !dlcsAlreadyInstalled()){
                    BrandMigrationServiceImpl brandMigrationService = new BrandMigrationServiceImpl();
                    // Depth 1 limits the search to the old DLC path itself and its direct
                    // children.
                    Stream<Path> pathStream = Files.find(ApplicationData.getOldNornetecDlcChopsPath(), 1, (path, attr) -> path.getFileName().toString().equals("customPathInUse.txt"));

                    // a stream can be consumed only once
                    Optional<Path> customPathFile = pathStream.findFirst();
                    // Closing the stream releases the directory handle that Files.find keeps open.
                    pathStream.close();
                    // When the old installation used a custom path, only its marker file is
                    // copied; otherwise the DLCs themselves are migrated.
                    if (customPathFile.isPresent())
                    {
                        brandMigrationService.copyCustomPathTxtFile(customPathFile.get());

                    } else{
                        brandMigrationService.migrateDlc();
                    }
                }
                break;
            case REGISTER:
                register();
                break;
            case UNREGISTER:
                unregister();
                break;
            case PRINT_HELP:
                if (args.getUnrecognizedOption() != null) {
                    log.error(" unrecognized option: {}", args.getUnrecognizedOption());
                }
                args.printHelp();
                break;
            // Error kinds other than the two below print only the help text.
            case ERROR:
                // error message is printed before help is displayed
                switch (args.getError()) {
                    case INPUT_OR_OUTPUT_MUST_BE_DEFINED:
                        log.error("Input or output files must be defined.");
                        break;
                    case INPUT_OR_DEFINITION_MUST_BE_DEFINED:
                        log.error("Input or definition file must be defined.");
                        break;
                    default:
                        break;
                }
                args.printHelp();
                break;
            case RUN_BENCHMARK:
                // isProOrDev also asks the license service to check for license changes before it
                // answers.
                if(isProOrDev()) {
                    int loopCount = args.getLoopCount();
                    // A loop count of 0 runs without end until a return below stops it; a count of
                    // 3 runs loops 0, 1 and 2.
                    for (int loop = 0; (loopCount == 0) || (loop < loopCount); ++loop) {

                        // Update benchmark result output path based on current loop iteration
                        String outputPath = args.getOutputPath();
                        // With exactly one loop the output path is used unchanged. Otherwise each
                        // loop gets its own name: for a directory /out, product name Foo and loop
                        // index 1, it becomes /out/loop-2.foo-result; for result.zip it becomes
                        // result-loop-2.zip; for a name without an extension it becomes
                        // result-loop-2. A bare file name has a null parent, so the new File
                        // resolves against the working directory.
                        if (outputPath != null && loopCount != 1) {
                            File originalOutputFile = new File(outputPath);
                            if (originalOutputFile.isDirectory()) {
                                String suffix = String.format(Locale.ROOT, "%s-result", ApplicationData.getProduct().getName().toLowerCase());
                                String fileName = String.format(Locale.ROOT, "loop-%d.%s", (loop + 1), suffix);
                                outputPath = new File(originalOutputFile, fileName).getAbsolutePath();
                            } else {
                                String fileName = originalOutputFile.getName();
                                String suffix = com.google.common.io.Files.getFileExtension(fileName);
                                fileName = com.google.common.io.Files.getNameWithoutExtension(fileName);
                                outputPath = new File(originalOutputFile.getParentFile(), String.format("%s-loop-%d%s", fileName, (loop + 1), suffix.isEmpty() ? "" : "." + suffix)).getAbsolutePath();
                            }
                        }

                        Pair<Status, File> benchmarkResult = null;
                        // A GPU count of zero or less leaves the result null, so the null check
                        // below ends the whole operation.
                        if (args.getGpuCount() > 0) {
                            log.info("Starting benchmark. Loop {} of {}", (loop + 1), (loopCount == 0 ? "inf" : Integer.toString(loopCount)));
                            benchmarkResult = runBenchmark(outputPath);
                        } else {
                            log.error("GPU count must be greater than zero");
                        }

                        // The result is also null when no definition file path was given, since
                        // runBenchmark returns null in that case.
                        if (benchmarkResult == null) {
                            log.error("benchmark failed to create result, exiting");
                            return;
                        }

                        // Publishing happens before the cancel and error checks, so when online
                        // mode is on, a cancelled or failed run's result file is still submitted.
                        if (args.isOnlineEnabled()) {
                            publish(benchmarkResult.second);
                        }

                        if (benchmarkResult.first.isCancel()) {
                            log.info("benchmark cancelled, exiting");
                            return;
                        }

                        if (benchmarkResult.first.isError()) {
                            log.info("benchmark ended in error, exiting");
                            return;
                        }

                        // Each loop exports to the same export path, and each export overwrites
                        // the previous file.
                        if (args.getExportPath() != null) {
                            File inputFile = benchmarkResult.second;
                            export(inputFile);
                        }
                        // Without an output path the result file lasts only until the JVM exits
                        // normally; the exported XML, if requested, is the lasting copy.
                        if (outputPath == null) benchmarkResult.second.deleteOnExit();
                    }
                }
                else{
                    log.error("Professional or Developer license key required for command line access");
                }

                break;
            case ONLY_PUBLISH:
                if(isProOrDev()) {
                    publish();
                }
                else{
                    log.error("Professional or Developer license key required for command line access");
                }
                break;
            case CHANGE_LANGUAGE:
                // The language and path arguments are trimmed before use, so surrounding
                // whitespace on the command line does not reach the stored settings.
                String selectedLanguage = args.getLanguage().trim();
                changeLanguage(selectedLanguage);
               break;
            case CHOPS_PATH_CHANGE:
                String definedChopsPath = args.getChopsPath().trim();
                log.info("Changing DLC path to {}", definedChopsPath);
                // The new path is passed together with the current default Chops path.
                ApplicationData.changeChopsPath(definedChopsPath, ApplicationData.getDefaultChopsPath(true));
                break;
        }
    }

    /**
     * A custom Chops path counts as installed no matter what it holds. Otherwise the default
     * folder must exist and have a total size above zero, so an existing folder that is empty or
     * holds only zero-byte files counts as not installed.
     */
    private boolean dlcsAlreadyInstalled(){
        if(ApplicationData.isCustomChopsPathDefined()){
            return true;
        }
        final File chopsPath = ApplicationData.getDefaultChopsPath(true);
        if(!Files.exists(chopsPath.toPath())){
            return false;
        }
        final long sizeOfChopsFolder = FileUtils.sizeOfDirectory(chopsPath);
        return sizeOfChopsFolder > 0;
    }

    /**
     * Opens the file as a result-package zip, exports it as XML with the all-tests defaults, and
     * writes the bytes to the export path. A write failure is logged and rethrown unchecked, and
     * runOp reports it.
     */
    private void export(File inputFile) {

        log.info("exporting result from {} to {}", inputFile.getPath(), args.getExportPath());
        ResultPackageAsModelsFromZip resultPackage = openService.openZip(com.google.common.io.Files.asByteSource(inputFile),
                inputFile.getName());
        byte[] buffer = exportService.exportAsXml(ImmutableList.of(resultPackage), BenchmarkResultConfig.ALL_TESTS_XML_DEFAULTS);

        try {
            com.google.common.io.Files.write(buffer, new File(args.getExportPath()));
            log.info("export completed");
        } catch (IOException e) {
            log.error("export failed: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The client runs without network access, using a version key of only the major and minor
     * numbers (version 2.15.x gives [2, 15]). It registers this object as its first listener, so
     * onTransition sees each transition before any other listener.
     */
    private void uninstallEverything() {
        // Set up the ChopsClient
        ChopsClientConfig chopsClientConfig = new ChopsClientConfig().setProductVersionKey(
                new ProductVersionKey(
                        ApplicationData.getProduct(),
                        new Version(new int[]{ApplicationData.getVersion().getMajor(), ApplicationData.getVersion().getMinor()}))).
                addStateListenerFirst(this).
                setInstallDir(ApplicationData.getChopsPath()).
                setEnv(ChopsEnvironment.NO_NET);
        chopsClient = new ChopsClientImpl(chopsClientConfig);

        // Do a discovery
        doDiscovery();

        // Installed DLCs are uninstalled one at a time: after each command the thread waits for
        // discovery-done before it fires the next command.
        chopsClient.getState().getDlcInstallStateMap().entrySet().stream()
                .filter(entry -> chopsClient.getState().getDlcInstallState(entry.getKey()) == InstallState.INSTALLED)
                .forEach(entry -> {
                    chopsClient.fireCommand(entry.getKey(), DlcCommand.UNINSTALL);
                    waitForChopsState(OverallState.IDLE_DISCOVERY_DONE); //make sure uninstall done before continuing
                });

        // Anything left under the dlc folder after the uninstalls is removed, and then the folder
        // itself is removed; a failed final delete is only logged.
        File dlcFolder = new File(ApplicationData.getChopsPath(),"dlc");
        if(dlcFolder.exists() && dlcFolder.isDirectory()) {
            deleteRecursively(dlcFolder.toPath());
            if (!dlcFolder.delete()) log.error("unable to delete {}", dlcFolder.getPath());
        }

    }

    /**
     * Deletes files and directories at every depth below originalPath; originalPath itself is left
     * to the caller. An IOException is rethrown as a RuntimeException.
     */
    private void deleteRecursively(Path originalPath){
        // Try-with-resources closes the directory stream. Each subdirectory is emptied before
        // Files.delete is called on it, because deleting a non-empty directory fails.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(originalPath)) {
            for (Path p : directoryStream) {
                if (Files.isDirectory(p)) {
                    deleteRecursively(p);
                    Files.delete(p);
                } else {
                    Files.delete(p);
                }
            }
        }catch (IOException e) {
           throw new RuntimeException(e);
        }

    }

    private void installDlc() {

        // When the argument names a file rather than a directory, its parent directory is used as
        // the sideload directory.
        File sideloadDir = new File(args.getInstallDlc());
        if(!sideloadDir.isDirectory()){
            sideloadDir = sideloadDir.getParentFile();
        }

        // Set up the ChopsClient with the sideload directory
        ChopsClientConfig chopsClientConfig = new ChopsClientConfig().setProductVersionKey(
                new ProductVersionKey(
                        ApplicationData.getProduct(),
                        new Version(new int[]{ApplicationData.getVersion().getMajor(), ApplicationData.getVersion().getMinor()}))).
                addStateListenerFirst(this).
                setInstallDir(ApplicationData.getChopsPath()).
                setEnv(ChopsEnvironment.NO_NET).
                setSideloadDir(sideloadDir);
        // The client flag makes it ignore commands fired while it is in a state that does not
        // accept them.
        chopsClientConfig.setClientFlags(ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE));
        chopsClient = new ChopsClientImpl(chopsClientConfig);

        // Do a discovery
        doDiscovery();

        // Check whether any DLC can be installed or updated
        ImmutableMap<ChopsDlcToProductBindingKey, InstallState> installStateMap = latestChopsState.getDlcInstallStateMap();
        // Installing is attempted only if at least one DLC's install state reports that it can be
        // updated; otherwise only the final wait runs.
        List<Boolean> updateableList = installStateMap.values().stream()
                .map(InstallState::isUpdateable)
                .collect(Collectors.toList());
        boolean isAnyUpdateable = updateableList.contains(Boolean.TRUE);

        if(isAnyUpdateable) {
            // Waits at most 10 seconds for the client to start working. Because a timed wait
            // returns after a single wait, the state is checked again on the next line to see
            // whether work really started.
            waitForChopsState(OverallState.WORKING_ON_DLCS, 10, TimeUnit.SECONDS);
            if (latestChopsState.getOverallState() == OverallState.WORKING_ON_DLCS) {
                log.info("installing DLCs (may take some time)..");
                // If the sleep is interrupted, the stack trace is printed and the install wait
                // still follows.
                try {  //sleep 2 seconds to make sure the installation has started
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Allows the install up to one hour; the untimed wait after the if block then
                // blocks until discovery-done.
                waitForChopsState(OverallState.IDLE_DISCOVERY_DONE, 1, TimeUnit.HOURS);
            } else {
                log.info("no DLCs installed, please check internet connection (we verify the sideloadable version via internet.)");
            }
        }
        //make sure installation is done before returning
        waitForChopsState(OverallState.IDLE_DISCOVERY_DONE);
    }

    /**
     * Blocks until the discovery finishes, so callers can read the DLC state map from
     * latestChopsState right afterwards.
     */
    private void doDiscovery(){
        chopsClient.fireCommand(OverallCommand.START_DISCOVERY);
        waitForChopsState(OverallState.IDLE_DISCOVERY_DONE);
    }

    /**
     * A timeout of 0 means waiting with no time limit.
     */
    private void waitForChopsState(OverallState overallState){
        waitForChopsState(overallState, 0, TimeUnit.DAYS);
    }


    /**
     * With a timeout of 0, Object.wait(0) sleeps until notified and the loop re-checks the state,
     * so the method returns only on a match or an interrupt. With a timeout above 0 it waits once,
     * up to timeUnit.toMillis(timeout) (10 seconds gives 10000 ms) or until any notify, and then
     * breaks whatever the state. A matching state on entry returns at once.
     */
    private void waitForChopsState(OverallState overallState, int timeout, TimeUnit timeUnit) {
        synchronized (chopsStateLock) {
            while (latestChopsState.getOverallState() != overallState) {
                try {
                    chopsStateLock.wait(timeUnit.toMillis(timeout));
                    if(timeout == 0) continue;
                } catch (InterruptedException ignored) { }
                break;
            }
        }
    }

    /**
     * Tries the stored key of each of three license classes and counts the successes; each
     * failure's message is collected and logged as one comma-joined list.
     */
    private void unregister() {

        String installationId = ApplicationData.getInstallationId();

        int unregisteredCount = 0;
        List<String> failedKeys = new ArrayList<>();

        for (LicenseClass licenseClass : ImmutableList.of(LicenseClass.APPLICATION, LicenseClass.PORT_ROYAL, LicenseClass.TIME_SPY)) {

            String licenseKey = licenseKeyService.getLicenseKey(licenseClass);
            // A stored key equal to the empty string is skipped and counted as neither success nor
            // failure.
            if (!licenseKey.equals("")) {

                LicenseValidationResult result = licenseKeyService.unregisterKey(licenseClass, licenseKey, installationId);

                if (!result.isValid()) {
                    failedKeys.add(result.getMessage());
                } else {
                    unregisteredCount++;
                }
            }
        }

        // Nothing is logged when no key was unregistered; one success uses the singular message.
        if (unregisteredCount > 0) {
            if (unregisteredCount == 1) {
                log.info("Unregistered one licensekey successfully");
            } else {
                log.info("Unregistered {} licensekeys successfully", unregisteredCount);
            }
        }

        if (failedKeys.size() > 0) {
            log.error("Failed to unregister {} licensekeys: {}",
                    failedKeys.size(),
                    Joiner.on(",").join(failedKeys));
        }
    }

    /**
     * Activates the given key for this installation; the client settings are then updated from the
     * overall license type whether or not activation succeeded.
     */
    private void register() {

        String installationId = ApplicationData.getInstallationId();

        LicenseValidationResult result = licenseKeyService.activateLicenseKey(args.getRegistrationLicenseKey(), installationId);
        clientStateService.updateSettingsByLicenseType(licenseKeyService.getOverallLicenseType());


        if (result.isValid()) {
            log.info("Registered successfully");
        } else {
            log.error("Failed to register: {}", result.getMessage());
        }
    }

    /**
     * For every license type that is both held and listed in the startup-check map, the service
     * checks for a license change of its class. Only after that is the overall license type
     * compared with the pro/dev list.
     */
    protected boolean isProOrDev(){
        ImmutableList<LicenseType> tmp = licenseKeyService.getLicenseTypes();
        ImmutableList<LicenseType> result =
                intersection(ClientStateServiceImpl.LICENSE_TYPES_TO_CHECK_AT_STARTUP.keySet(), tmp);
        for(LicenseType licenseType : result) {
                LicenseClass cl = licenseKeyService.getLicenseClassFromType(licenseType);
                licenseKeyService.checkForLicenseChange(ApplicationData.getInstallationId(), cl);
        }
        LicenseType lt = licenseKeyService.getOverallLicenseType();
        return PRO_OR_DEV_LICENSE_TYPES.contains(lt);
    }

    /**
     * Keeps c1's order and its duplicates, adding each element that c2 contains; every element
     * costs one contains call on c2.
     */
    private <T> ImmutableList<T> intersection(Collection<T> c1, Collection<T> c2) {
        ImmutableList.Builder<T> result = ImmutableList.builder();
        for (T t : c1) {
            if (c2.contains(t)){
                result.add(t);
            }
        }
        return result.build();
    }

    /**
     * The first test whose family license is not pro/dev throws, outside test-run mode. The
     * exception leaves runBenchmark and ends the whole RUN_BENCHMARK operation through runOp.
     */
    private void checkLicense(ImmutableList<BenchmarkTestInfoItem> benchmarkTestInfoItems) {
       for (BenchmarkTestInfoItem t : benchmarkTestInfoItems){
           LicenseType lt = licenseKeyService.getLicenseTypeForTest(t.getTestAndPresetType().getBenchmarkTestFamily());
           if(!PRO_OR_DEV_LICENSE_TYPES.contains(lt) && !ChorosCommandLineApplication.isTestRun() ){
               log.error("{} has license level {}. PRO or DEV is needed.", t.getTestAndPresetType().getBenchmarkTestFamily(), lt);
               throw new RuntimeException("License does not allow running test.");
           }
       }
    }

    private BenchmarkRunModel runModelFromFile(File inputPath) {
        return null;
    }

    /**
     * Publishes the file at the input path; a null input path makes the File constructor throw
     * NullPointerException, which runOp logs as a generic error.
     */
    private void publish() {
        publish(new File(args.getInputPath()));
    }

    /**
     * Submits the result package as the result storage's submit does and logs its landing URL; a
     * file that is not a result package throws IllegalArgumentException.
     */
    private void publish(File resultFile) {
        log.info("publishing result {}", resultFile.getPath());
        ResultPackageAsModelsFromZip resultPackage = openService.openZip(com.google.common.io.Files.asByteSource(resultFile),
                resultFile.getName());
        // The result UUID comes from the package's run state; without one, nothing is submitted.
        String resultUuid = ResultStorageApi.getResultUuid(resultPackage.getBenchmarkRunState());
        if (resultUuid == null) {
            log.error("could not get result id from {}", resultFile.getPath());
            return;
        }
        // Submits the package's original bytes with the result UUID and the JVM's default locale
        // as URL parameters.
        ResultValidationResult result = onlineService.submitResultSynchronized(resultPackage.getOriginalStream(), ImmutableList.of(
                new UrlParameter(UrlParameterType.RESULT_UUID, resultUuid),
                new UrlParameter(UrlParameterType.LOCALE, Locale.getDefault().toString())));
        // Only an OK online status counts as published; any other status logs the service's
        // message.
        if (result.getOnlineResult().getStatus() == OnlineStatusType.OK) {
            log.info("result published: {}", result.getLandingUrl());
        } else {
            log.error("publishing failed: {}", result.getOnlineResult().getMessage());
        }
    }

    /**
     * Returns null when there is no definition file. The license check runs on the assembled run
     * state before anything starts. Test-run mode switches to skipping the workload, and the
     * progress, completion and error callbacks are empty, so those reports are dropped; the output
     * path may be null.
     */
    private Pair<Status, File> runBenchmark(final String outputPath) {
        if (args.getDefinitionFilePath() == null) {
            return null;
        }

        final BenchmarkRunState brs = getRunState();
        checkLicense(brs.getBenchmarkTestInfoItems());

        BenchmarkRunUtil bru = applicationContext.getBean(BenchmarkRunUtil.class);

        bru.updateApplicationInfo(brs);

        BenchmarkRunUtil.setBenchmarkRunMode(ChorosCommandLineApplication.isTestRun() ? BenchmarkRunMode.SKIP_WORKLOAD : BenchmarkRunMode.NORMAL);

        return bru.runBenchmark(brs, ImmutableMap.of(),
                args.isSystemInfoEnabled(),
                args.isSystemInfoMonitoringEnabled(),
                (progress, testTaskName) -> {
                },
                () -> {
                },
                errors -> {
                },
                outputPath);
    }

    /**
     * Runtime exceptions pass through unchanged, while checked exceptions and errors, such as a
     * missing file, are logged and wrapped; the input stream is closed either way.
     */
    protected Document readDefinitionFile(String definitionFilePath) {
        try (FileInputStream inputStream = new FileInputStream(definitionFilePath)) {
            return XmlUtil.streamToDocument(inputStream);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            log.error("could not load benchmark from '{}'", definitionFilePath);
            throw new RuntimeException(t);
        }
    }

    /**
     * The order matters: quirks are applied to the DOM before it is deserialized, unknown settings
     * are removed, and then the command-line values overwrite whatever the definition file set.
     */
    public BenchmarkRunState getRunState() {
        String definitionFilePath = args.getDefinitionFilePath();

        if (definitionFilePath == null) {
            return null;
        }

        try {
            Document document = readDefinitionFile(definitionFilePath);

            QuirksMode qm = new QuirksModeImpl();

            qm.handleQuirks(document, ApplicationData.getProduct());

            JavaxDomResultXmlSerializerImpl serializer = new JavaxDomResultXmlSerializerImpl();
            BenchmarkRunState brs = serializer.deserializeDocumentInvalid(document);

            brs.removeSettingByType(SettingType.UNKNOWN);

            brs.setSetting(new ConcreteSetting(SettingType.GPU_COUNT, args.getGpuCount()));


            brs.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION,
                    ApplicationData.getVersion().toString()));

            brs.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_NAME,
                    ApplicationData.getProduct().getName()));

            // Both the ENABLE_ and IS_ variants of the debug-log and audio settings get the same
            // command-line value.
            brs.setSetting(new ConcreteSetting(SettingType.ENABLE_DEBUG_LOG, args.isDebugLogEnabled()));
            brs.setSetting(new ConcreteSetting(SettingType.IS_DEBUG_LOG_ENABLED, args.isDebugLogEnabled()));
            brs.setSetting(new ConcreteSetting(SettingType.ENABLE_AUDIO, args.isAudioEnabled()));
            brs.setSetting(new ConcreteSetting(SettingType.IS_AUDIO_ENABLED, args.isAudioEnabled()));

            // Scaling mode and feature level override the file only when given on the command
            // line.
            if (args.getScalingMode() != null) {
                brs.setSetting(new ConcreteSetting(SettingType.SCALING_MODE, args.getScalingMode()));
            }

            if (args.getDirectxFeatureLevel() != null) {
                brs.setSetting(new ConcreteSetting(SettingType.DIRECTX_FEATURE_LEVEL, args.getDirectxFeatureLevel()));
            }

            // A rendering resolution is derived when both screen dimensions are set: a width of
            // 2560 and a height of 1440 give a 2560x1440 RENDERING_RESOLUTION setting.
            if (brs.getSettingByType(SettingType.SCREEN_WIDTH) != null &&
                    brs.getSettingByType(SettingType.SCREEN_HEIGHT) != null)
            {
                ConcreteSetting widthSetting = brs.getSettingByType(SettingType.SCREEN_WIDTH);
                ConcreteSetting heightSetting = brs.getSettingByType(SettingType.SCREEN_HEIGHT);
                if(widthSetting != null && heightSetting != null) {
                    ConcreteSetting renderingResolutionSetting = new ConcreteSetting(
                            SettingType.RENDERING_RESOLUTION,
                            widthSetting.getIntValue(),
                            heightSetting.getIntValue()
                    );
                    brs.setSetting(renderingResolutionSetting);
                }
            }

            // 64-bit takes precedence, then ARM; anything else counts as 32-bit.
            Version.Bitness architecture = ApplicationData.isRunning64Bit() ? Version.Bitness.BIT64
                    : (ApplicationData.isRunningArm() ? Version.Bitness.ARM : Version.Bitness.BIT32);

            // Polls once a second, with no time limit, until the initial system-info scan ends, so
            // the DxInfo read below comes from a finished scan.
            while(systemInfoService.isSystemInfoScanInProgress()) {
                log.trace("awaiting initial System Info scan to complete");
                Thread.sleep(1000);
            }
            DxInfo dx = systemInfoService.getDxInfo();
            DisplayDevice dd = dx.getPrimaryDisplaydevice(dx.getGpus());
            // When no GPU supports feature level 11_0, the usable memory stays -1 and the Haswell
            // flag stays false.
            int usableDx12Memory = -1;
            Optional<GraphicsProcessingUnit> gpu12 = dx.getGpuWithMaxMemory(D3dFeatureLevel.D3D_FEATURE_LEVEL_11_0);
            boolean isHaswell = false;
            if(gpu12.isPresent()) {
                isHaswell = dx.isDeviceHaswell(gpu12);
                usableDx12Memory = dx.getUsableDx12Memory(gpu12);
            }

            // Fills in the rest of the run state from the test definitions on the classpath,
            // accepting every workload type. The environment parameters are the CPU count, the
            // Chops path, a fixed DEV license, the usable DX12 memory and the primary display's
            // resolution.
            BenchmarkRunStateBuilder.complementBenchmarkRunState(brs,
                    new ClasspathBenchmarkTestDefRepository(this.getClass()),
                    (workloadType -> true),
                    architecture,
                    BenchmarkRunStateBuilder.createEnvironmentParameters(Runtime.getRuntime().availableProcessors(), ApplicationData.getChopsPath().getAbsolutePath(), com.nornetec.arielle.license.model.LicenseType.DEV, usableDx12Memory, dd.getResolution().getWidth(), dd.getResolution().getHeight(), isHaswell, Product.DM));

            return brs;
        } catch (RuntimeException e) {
            // An InterruptedException from the polling sleep lands in the Throwable branch and is
            // wrapped like any other checked failure.
            throw e;
        } catch (Throwable t) {
            log.error("could not load benchmark from '{}'", definitionFilePath);
            throw new RuntimeException(t);
        }
    }

    /**
     * An empty settings list skips the lookup and is stored unchanged. Otherwise the whole list is
     * searched for the first LANGUAGE setting, and the entry taken from the iterator is not used
     * further.
     */
    private void changeLanguage(String language) {
        ImmutableList<SettingTemplate> settings = clientStateService.getClientState().getApplicationSettings();
        // only the first application setting is looked at
        Iterator<SettingTemplate> iterator = settings.iterator();
        if(iterator.hasNext()){
            SettingTemplate entry = iterator.next();
           Optional<SettingTemplate> languageSetting = settings.stream().filter(e -> e.getType() == SettingType.LANGUAGE).findFirst();
           if(languageSetting.isPresent()){
               log.info("settings file found, changing language to " + language);
               // The existing template's value is changed in place, so the unchanged list stored
               // below carries the new language.
               languageSetting.get().getValueSet().trySetString(language);
           }
           else{
               log.info("no settings found, applying defaults and changing language to " + language);
               // Without a LANGUAGE setting, a copy of the list is made with a new user-editable
               // LANGUAGE entry appended.
               ImmutableList.Builder<SettingTemplate> newSettingsBuilder = ImmutableList.builder();
               newSettingsBuilder.addAll(settings);
               SettingTemplate newEntry = new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.LANGUAGE, new TextValue(null, false, ImmutableList.of()), null);
               newEntry.getValueSet().trySetString(language);
               newSettingsBuilder.add(newEntry);
               settings = newSettingsBuilder.build();
           }
        }
        // The settings are stored even when the list was empty or nothing changed.
        clientStateService.storeApplicationSettings(settings);
    }

    @Override
    @Async
    public void onApplicationEvent(BenchmarkRunEvent event) {
        switch (event.getEventType()) {
            case BENCHMARK_STARTED:
                log.info("Begin benchmark");
                break;
            case BENCHMARK_COMPLETED:
                log.info("End benchmark");
                break;
        }

    }

    /**
     * Auto-startup is off and the lifecycle methods are empty, so the context never starts this
     * bean on its own and always sees it as not running.
     */
    @Override
    public boolean isAutoStartup() {
        return false;
    }

    @Override
    public void stop(Runnable callback) {}

    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public int getPhase() {
        return 0;
    }

    /**
     * Runs for each client transition. When a discovery stops, it records the updateable DLC keys.
     * It logs only when the overall percentage changes: during discovery it logs that percentage
     * as validation, otherwise the combined progress of the recorded DLCs. The new state is stored
     * before notifyAll, so woken waiters see it.
     */
    @Override
    public void onTransition(ChopsTransition transition) {
        synchronized (chopsStateLock) {
            final ChopsState newState = transition.getNewState();
            if(transition.isStopDiscovery()) {
                dlcsBeingInstalled = newState.getDlcInstallStateMap().keySet().stream().filter(k->newState.getDlcInstallState(k).isUpdateable()).collect(Collectors.toList());
            }
            final int progress = transition.getProgress().getPercentage();
            if (lastProgress != progress) {
                if(transition.getOverallState().isDiscovering()) {
                    log.info("Validating DLCs {}% completed", transition.getProgress().getPercentage());
                } else {
                    final List<Progress> progresses = newState.getDlcInstallStateMap().keySet().stream().filter(dlcsBeingInstalled::contains).map(newState::getDlcProgress).collect(Collectors.toList());
                    log.info("Installing DLCs {}% completed", new CombinedProgress(progresses).getPercentage());
                }
                lastProgress = progress;
            }
            latestChopsState = newState;
            chopsStateLock.notifyAll();
        }
    }

    /**
     * Progress model whose sampling hook, onSample, is overridden with an empty body.
     */
    private static class SilentUpdateProgressModel extends UpdateProgressModel {
        public SilentUpdateProgressModel(long expectedTotalBytes) {
            super(expectedTotalBytes);
        }

        @Override
        protected void onSample() {
        }
    }
}
