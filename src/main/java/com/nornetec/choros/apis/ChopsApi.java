/*
 * Spring component that serves websocket endpoints for installing, repairing, updating, upgrading
 * and uninstalling DLCs, and that turns DLC state changes into broadcasts to connected clients. On
 * Steam installations most requests go to the Steam service; otherwise they become commands on a
 * Chops client built once in init from a config that this class also keeps. The client calls back
 * into onTransition, which re-runs discovery after DLC work, checks the main program and
 * systeminfo for newer versions, and broadcasts product and Chops state. The startUpdate,
 * checkingForUpdate and lastReportedProgress fields carry state between requests and transitions,
 * and init must have run before any handler uses the client or the binding keys.
 */
package com.nornetec.choros.apis;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsState;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.FileSystemUpdateStateService;
import com.nornetec.chops.service.impl.ScanFilesFromFolder;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.util.ChopsServiceConfigFactory;
import com.nornetec.chops.util.ManifestUtil;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.choros.model.state.BenchmarkProblem;
import com.nornetec.choros.model.state.BenchmarkTestState;
import com.nornetec.choros.model.state.ClientState;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.model.type.ChorosMessageType;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.server.SocketRequest;
import com.nornetec.choros.service.BrandMigrationServiceImpl;
import com.nornetec.choros.service.ChopsStateService;
import com.nornetec.choros.service.ClientStateService;
import com.nornetec.choros.service.LicenseKeyService;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.service.SteamInstallListener;
import com.nornetec.choros.service.SystemInfoService;
import com.nornetec.choros.steam.service.SteamService;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.choros.util.LicenseUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import fi.iki.elonen.NanoWebSocketServer.WebSocket;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChopsApi extends BaseApi implements ChopsStateListener, SteamInstallListener {

	private final static Logger logger = LoggerFactory.getLogger(ChopsApi.class);
	/**
	 * Built in init and rebuilt by discovery when DLCs move folders, so callers of getChopsClient
	 * may get a different instance after a discovery request.
	 */
	private ChopsClient chopsClient;
	/**
	 * Kept after init so discovery can build a new client from the same settings with only the
	 * install directory changed.
	 */
	private ChopsClientConfig clientConfig;

	@Autowired
	private ChopsStateService chopsStateService;

	@Autowired
	private SystemInfoService systemInfoService;

	@Autowired
	private LicenseKeyService licenseKeyService;

	@Autowired
	private ProductStateService productStateService;

	@Autowired
	private SteamService steamService;

	@Autowired
	private ClientStateService clientStateService;
	private final ExecutorService executors = Executors.newCachedThreadPool();

	/**
	 * Turns true after the first clientState request, so only that first request starts discovery
	 * on its own.
	 */
	private boolean startUpdate = false;
	/**
	 * Progress in tens of percent, 0 to 10, so the progress log line is written once per ten-point
	 * step rather than on every transition.
	 */
	private int lastReportedProgress = 0;
	/**
	 * The DLCs checked by checkVersion on every idle transition: the main program and systeminfo.
	 */
	private ImmutableList<ChopsDlcToProductBindingKey> externalSoftwareBindingKeys;
	private ChopsDlcToProductBindingKey mainProgramBindingKey;
	/**
	 * Set by checkForUpdates and cleared at the next idle transition; while it is set, finding no
	 * update broadcasts NO_SOFTWARE_UPDATES_AVAILABLE. Reads and writes happen inside
	 * synchronized(this).
	 */
	private boolean checkingForUpdate;

	@PostConstruct
	public void init() {

		// setup DLCS to be checked for updates
		final Version appVersion = ApplicationData.getVersion();
		final String mainProgramDlcName = getMainProgramDlcName(appVersion);
		mainProgramBindingKey = new ChopsDlcToProductBindingKey(mainProgramDlcName);
		final ChopsDlcToProductBindingKey systemInfoBindingKey = new ChopsDlcToProductBindingKey("systeminfo");
		externalSoftwareBindingKeys = ImmutableList.of(mainProgramBindingKey, systemInfoBindingKey);

		// Unlike the binding key, this key carries the application version, which the generated
		// manifest is built from.
		final ChopsDlcKey mainProgramKey = getMainProgramDlcKey(mainProgramDlcName, appVersion);

		// Steam gives NO_NET; otherwise DEV needs both the dev flag and a DEVELOPER overall
		// license, and any other case gives LIVE.
		final ChopsEnvironment environment = ApplicationData.isSteamInstallation() ? ChopsEnvironment.NO_NET
				: ApplicationData.useDevChops() && licenseKeyService.getOverallLicenseType()
						.equals(LicenseType.DEVELOPER) ? ChopsEnvironment.DEV : ChopsEnvironment.LIVE;
		log.trace("Chops environment: {}", environment);

		clientConfig = new ChopsClientConfig()
				.setProductVersionKey(new ProductVersionKey(ApplicationData.getProduct(), new Version(appVersion.getMajor(), appVersion.getMinor())))
				.addStateListenerFirst(this)
				.setInstallDir(ApplicationData.getChopsPath())
				.setEnv(environment)
				.setSideloadDir(ApplicationData.getChopsSideloadPath());

		// Runs before the client is constructed because it may register a separate source for the
		// main program DLC on the config the client is built from.
		if (!ApplicationData.isSteamInstallation()) {
			checkMainProgramManifest(mainProgramKey, clientConfig);
		}

		chopsClient = new ChopsClientImpl(clientConfig);
		// Handlers read the {dlcName:text} segment back from the path parameters under the key
		// "dlcName".
		addApi(this::clientState, "/");
		addApi(this::discovery, "/discovery");
		addApi(this::checkForUpdates, "/checkUpdates");
		addApi(this::install, "/install/{dlcName:text}");
		addApi(this::repair, "/repair/{dlcName:text}");
		addApi(this::update, "/update/{dlcName:text}");
		addApi(this::upgrade, "/upgrade/{dlcName:text}");
		addApi(this::uninstall, "/uninstall/{dlcName:text}");
		steamService.setSteamStateListener(this);

	}

	/**
	 * The version is stripped of its flavor so the key matches the plain version.
	 */
	public static ChopsDlcKey getMainProgramDlcKey(String mainProgramDlcName, Version appVersion) {
		return new ChopsDlcKey(mainProgramDlcName, appVersion.getWithoutFlavor());
	}

	/**
	 * Joins product short name, platform short name and architecture; short names P and W with
	 * BIT64 give "P-W-x64". Any bitness other than BIT64 or ARM becomes "x32".
	 */
	public static String getMainProgramDlcName(Version appVersion) {
		return String.format(Locale.ROOT, "%s-%s-%s", ApplicationData.getProduct().getShortName(), Version.Platform.currentPlatform().getShortName(),
				appVersion.getBitness() == Version.Bitness.BIT64 ? "x64" : appVersion.getBitness() == Version.Bitness.ARM ? "arm" : "x32");
	}

	/**
	 * Generates and stores a manifest for the installed main program if none exists yet,
	 * and registers the install directory as the separate source for the main program DLC.
	 */
	public static void checkMainProgramManifest(final ChopsDlcKey mainProgramKey, ChopsClientConfig clientConfig) {
		// A null root means the product executable is not beside the bundled runtime; this is
		// taken as a dev edition and nothing is registered.
		final URL classloaderRoot = getApplicationInstallDirectory();
		if (classloaderRoot != null) {
			try {
				File programFilesRoot = Paths.get(classloaderRoot.toURI()).toFile();
				FileSystemUpdateStateService fileSystemUpdateStateService = new FileSystemUpdateStateService(ApplicationData.getChopsPath(),
						ApplicationData.getChopsSideloadPath(), new JsonService(ChopsServiceConfigFactory.getChopsServiceConfig(clientConfig.getEnv())), new ChunkHashServiceImpl());
				// A null manifest means none is stored yet, so the folder is scanned once; on
				// later starts the stored manifest is found and the scan is skipped.
				final ChopsDlcManifest<FileSystemChunk> manifest = fileSystemUpdateStateService.getInstalledManifest(mainProgramKey.getName(), false, null);
				if (manifest == null) {
					log.trace("Generating manifest for main application, please wait...");
					try {
						final ChopsDlcManifest<FileSystemChunk> template = new ChopsDlcManifest<>(mainProgramKey);
						ScanFilesFromFolder scanner = new ScanFilesFromFolder(new ChunkHashServiceImpl(), template, programFilesRoot);
						ChopsDlcManifest<FileSystemChunk> localApplicationManifest = scanner.doScan(true, ApplicationData.getChopsPath());
						fileSystemUpdateStateService.storeLocalDlcManifests(ManifestUtil.convertToDisembodiedChunks(localApplicationManifest));
					} catch (Exception e) {
						log.warn("failed to calculate main program content checksum", e);
					}
				}
				clientConfig.setSeparateSourceForDlc(mainProgramKey.getName(), programFilesRoot);
			} catch (URISyntaxException e) {
				log.error("malformed URI {}, unable to auto update application", classloaderRoot);
			}
		} else {
			log.trace("running dev edition");
		}
	}

	/**
	 * The install directory is the parent of java.home, so a runtime at C:/App/jre gives C:/App.
	 */
	public static Path getApplicationInstallDirectoryPath() {
		String javaHome = System.getProperty("java.home");
		return Paths.get(javaHome).getParent();
	}

	/**
	 * Returns the folder of the product executable only when that executable exists in the install
	 * directory; a null result makes checkMainProgramManifest and checkVersion treat the run as
	 * not installed.
	 */
	private static URL getApplicationInstallDirectory() {
		try {
			Path exePath = getApplicationInstallDirectoryPath().resolve(ApplicationData.getProduct().getExeName());
			if (!Files.exists(exePath)) {
				return null;
			}
			Path parent = exePath.getParent();
			if (parent == null) {
				return null;
			}
			return parent.toUri().toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Differs from install only in the license floor: update accepts BASIC and above, install
	 * ADVANCED and above.
	 */
	public void update(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		install(socket, request, pathParams, LicenseUtil.getLicenseTypesAtLeastThisPowerful(LicenseType.BASIC));
	}

	public void install(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		install(socket, request, pathParams, LicenseUtil.getLicenseTypesAtLeastThisPowerful(LicenseType.ADVANCED));
	}

	/**
	 * Steam installations skip every license check. The main program name always gets REPAIR
	 * whatever the license; any other DLC needs both doesLicenseAllow and an overall license among
	 * allowedTypes. A refusal is broadcast to all clients rather than answered to the requesting
	 * socket.
	 */
	public void install(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams, ImmutableList<LicenseType> allowedTypes) {

		final String dlcName = (String) pathParams.get("dlcName");

		if (ApplicationData.isSteamInstallation()) {
			steamService.installDlc(dlcName, this, socket, request.getMessageId());
		} else {
			boolean isMainProgram = mainProgramBindingKey.getName().equals(dlcName);
			boolean licenseAllows = doesLicenseAllow(dlcName);
			final LicenseType licenseType = licenseKeyService.getOverallLicenseType();
			boolean installAllowedKey = allowedTypes.contains(licenseType);
			if (isMainProgram) {
				chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.REPAIR);
			} else if (licenseAllows && installAllowedKey) {
				chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.INSTALL);
			} else {
				broadcastError("INSTALL_FAILED_PERMISSIONS_NOT_MET");
			}
		}
	}

	/**
	 * The main program name starts the external updater, systeminfo runs its MSI, and any other
	 * name does nothing.
	 */
	public void upgrade(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		final String dlcName = (String) pathParams.get("dlcName");
		if (mainProgramBindingKey.getName().equals(dlcName)) {
			updateMainProgram();
		}

		if ("systeminfo".equals(dlcName)) {
			startSystemInfoInstall();
			return;
		}

	}

	/**
	 * True when no benchmark belongs to the DLC or at least one of them lacks
	 * ADVANCED_LICENSE_REQUIRED. With two benchmarks, one flagged and one not, the result is true;
	 * with both flagged it is false.
	 */
	private boolean doesLicenseAllow(String dlcName) {
		ProductState productState = productStateService.getProductState(chopsClient.getState());
		ImmutableList<BenchmarkTestState> benchmarksForDlc = productState.findAllBenchmarksForDlc(dlcName);
		boolean licenseAllows = benchmarksForDlc.isEmpty();
		for (BenchmarkTestState benchmark : benchmarksForDlc) {
			boolean installationProblem = benchmark.getProblems().contains(BenchmarkProblem.ADVANCED_LICENSE_REQUIRED);
			licenseAllows = licenseAllows || !installationProblem;
		}
		return licenseAllows;
	}

	/**
	 * Only doesLicenseAllow is checked here; unlike install, the overall license type is not
	 * compared against a list.
	 */
	public void repair(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		final String dlcName = (String) pathParams.get("dlcName");

		if (ApplicationData.isSteamInstallation()) {
			steamService.installDlc(dlcName, this, socket, request.getMessageId());
		} else {
			boolean licenseAllows = doesLicenseAllow(dlcName);
			if (!licenseAllows) {
				broadcastError("INSTALL_FAILED_PERMISSIONS_NOT_MET");
			} else {
				chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.REPAIR);
			}
		}
	}

	/**
	 * Called by the Steam service; the whole Steam state goes to every client under message id 0.
	 */
	@Override
	public void stateUpdated() {
		broadcastJsonResult(0, ChorosMessageType.CHOPS_STATE, steamService.getState());
	}

	@Override
	public void updateUrl(String url) {
		broadcastJsonResult(0, ChorosMessageType.OPEN_VIEW, url);
	}

	/**
	 * No license checks apply to uninstalling.
	 */
	public void uninstall(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		final String dlcName = (String) pathParams.get("dlcName");
		if (ApplicationData.isSteamInstallation()) {
			steamService.uninstallDlc(dlcName, this, socket, request.getMessageId());
		} else {
			chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.UNINSTALL);
		}
	}

	/**
	 * Replies only to the requesting socket with the message's id, unlike the broadcasts from
	 * onTransition.
	 */
	public void clientState(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		if (!startUpdate) {
			runDiscovery();
			startUpdate = true;
		}
		if (ApplicationData.isSteamInstallation()) {
			jsonResult(socket, request.getMessageId(), ChorosMessageType.CHOPS_STATE, steamService.getState());
		} else {
			jsonResult(socket, request.getMessageId(), ChorosMessageType.CHOPS_STATE, chopsStateService.getChopsState(chopsClient.getState(), mainProgramBindingKey.getName()));
		}
	}

	/**
	 * The discovering check and the command happen under one lock, so two callers cannot both fire
	 * START_DISCOVERY from a non-discovering state.
	 */
	private void runDiscovery() {
		synchronized (this) {
			if (!chopsClient.getState().isDiscovering()) {
				logger.trace("starting chops discovery");
				chopsClient.fireCommand(OverallCommand.START_DISCOVERY);
			} else {
				logger.info("skipping double discovery");
			}
		}
	}

	/**
	 * The flag is set before discovery so the idle transition that follows can report that no
	 * update was found.
	 */
	public void checkForUpdates(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		synchronized (this) {
			checkingForUpdate = true;
		}
		discovery(socket, request, pathParams);
	}

	public void discovery(WebSocket socket, SocketRequest request, PathParamMap<String, Object> pathParams) {
		// check if needed DLC's exist in new location and move them
		if (ApplicationData.hasOldChopsPathInUse()) {
			BrandMigrationServiceImpl brandMigrationService = new BrandMigrationServiceImpl();
			brandMigrationService.migrateDlc();
			// the client was set up on the old folder; this one reads the folder the DLCs are in now
			chopsClient = new ChopsClientImpl(clientConfig.setInstallDir(ApplicationData.getChopsPath()));
		}
		// A request while the client is busy is dropped; the transition handling re-runs discovery
		// after DLC work anyway.
		if (chopsClient.getState().getOverallState().isIdle()) {
			runDiscovery();
		}
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}

	/**
	 * Every transition ends in a broadcast except the return to IDLE_DISCOVERY_DONE after DLC
	 * work, which only restarts discovery and returns; the transitions of that new discovery do
	 * the broadcasting.
	 */
	@Override
	public void onTransition(ChopsTransition transition) {
		ChopsState newState = transition.getNewState();
		if (transition.didOverallStateChange()) {
			if (transition.isFromTo(OverallState.WORKING_ON_DLCS, OverallState.IDLE_DISCOVERY_DONE)) {
				chopsClient.fireCommand(OverallCommand.START_DISCOVERY);
				return;
			}
			log.trace("dlc management state is {}", newState.getOverallState());
			if (transition.getOverallState() == OverallState.IDLE_DISCOVERY_DONE) {
				log.trace("dlc discover completed");
				final ImmutableMap<ChopsDlcToProductBindingKey, InstallState> installStateMap = transition.getDlcInstallStateMap();
				installStateMap.entrySet().stream().forEach(e -> {
					final ChopsDlcToProductBindingKey dlc = e.getKey();
					final String dlcName = dlc.getName();
					Version currentVersion = newState.getCurrentDlcVersion(dlc);
					Version newVersion = transition.getNewState().getDlcVersion(dlc);
					if (currentVersion == null) {
						currentVersion = new Version(0, 0, 0, 0);
					}
					if (newVersion == null) {
						newVersion = new Version(0, 0, 0, 0);
					}
					log.trace(".....{} ({} -> {})", dlcName, currentVersion.isValid() ? currentVersion.getVersionString() : "n/a",
							newVersion.isValid() ? newVersion.getVersionString() : "n/a");
				});

			}
		}
		if (transition.getOverallState().isIdle()) {
			boolean[] updates = { false }; // mutable holder so the lambda can record found updates
			// checkVersion stands before the || so it runs for every key and each one can
			// broadcast its own update, even after an earlier key found one.
			externalSoftwareBindingKeys.stream().forEach(bindingKey -> updates[0] = checkVersion(newState, bindingKey) || updates[0]);
			synchronized (this) {
				if (!updates[0] && checkingForUpdate) {
					broadcastJsonResult(ChorosMessageType.NO_SOFTWARE_UPDATES_AVAILABLE);
				}
				checkingForUpdate = false;
			}
		}

		// Integer division puts 37% in bucket 3; the log line is written only while working on
		// DLCs and when the bucket changes, so 30% to 39% log once.
		int tensOfPercentagePoints = newState.getProgress().getPercentage() / 10;
		if (transition.isNowWorkingOnDlcs() && tensOfPercentagePoints != lastReportedProgress) {
			lastReportedProgress = tensOfPercentagePoints;
			log.trace("dlc install progress {}%", newState.getProgress().getPercentage());
		}

		if (ApplicationData.isSteamInstallation()) {
			broadcastJsonResult(0, ChorosMessageType.CHOPS_STATE, steamService.getState());
		} else {
			// Product state is broadcast only after a successful discovery or when idle, while
			// Chops state goes out on every transition.
			if (newState.getOverallState() == OverallState.DISCOVERY_SUCCESS || transition.getNewState().isIdle()) {
				final ProductState productState = productStateService.getProductState(newState);
				broadcastJsonResult(0, ChorosMessageType.PRODUCT_STATE, productState);
			}
			final com.nornetec.choros.model.state.ChopsState chopsState = chopsStateService.getChopsState(newState, mainProgramBindingKey.getName());
			broadcastJsonResult(0, ChorosMessageType.CHOPS_STATE, chopsState);
		}
	}

	/**
	 * Runs a copy of UpdaterUi.exe from a new temp directory rather than from the DLC folder it
	 * copies from. The updater gets source and target folders, old and new versions and a quoted
	 * executable path to launch afterwards; once the process starts the UI is told to terminate,
	 * without waiting for the updater.
	 */
	private void updateMainProgram() {
		final Path updater = ApplicationData.getChopsPath().toPath()
				.resolve(String.format(Locale.ROOT, "dlc/%s/UpdaterUi.exe", mainProgramBindingKey.getName()));
		final Path source = ApplicationData.getChopsPath().toPath().resolve(String.format(Locale.ROOT, "dlc/%s", mainProgramBindingKey.getName()));
		final Path target = getApplicationInstallDirectoryPath();
		// With no updater in the downloaded DLC, an error is broadcast and the running program is
		// left as it is.
		if (updater.toFile().exists()) {
			try {
				log.info("trying to update to new main program version");
				final Path dir = Files.createTempDirectory("fm-update-tmp");
				Files.copy(updater, dir.resolve("UpdaterUi.exe"));
				ProcessBuilder pb = new ProcessBuilder("cmd", "/c", dir.resolve("UpdaterUi.exe").toAbsolutePath().toString(),
						"from", source.toAbsolutePath().toString(),
						"to", target.toAbsolutePath().toString(),
						"oldVersion", ApplicationData.getVersion().getWithoutFlavor().toString(),
						"newVersion", chopsClient.getState().getDlcVersion(mainProgramBindingKey).getWithoutFlavor().toString(),
						"publisher", "UL",
						"app", ApplicationData.getProduct().getName(),
						"launch", "\"" + target.resolve(ApplicationData.getProduct().getExeName()).toAbsolutePath().toString() + "\""
				);
				log.trace("command line: {}", pb.command());
				pb.directory(dir.toFile());
				pb.start();
				broadcastJsonResult(ChorosMessageType.TERMINATE_UI);
			} catch (IOException e) {
				log.error("failed to run update ", e);
				broadcastError("FAILED_TO_RUN_UPDATE");

			}
		} else {
			log.error("Main program update offered, but no updater found, skipping update");
			broadcastError("UPDATER_NOT_FOUND");
		}
	}

	private boolean checkVersion(final ChopsState newState, final ChopsDlcToProductBindingKey bindingKey) {
		final Version availableForInstallVersion = newState.getDlcVersion(bindingKey);
		log.trace("checking versions for {}", bindingKey.getName());
		Version installedVersion = newState.getCurrentDlcVersion(bindingKey);
		if ("systeminfo".equals(bindingKey.getName())) {
			installedVersion = systemInfoService.getSystemInfoVersion();
		} else if (mainProgramBindingKey.equals(bindingKey)) {
			installedVersion = ApplicationData.getVersion().getWithoutFlavor();
		}

		if (installedVersion == null) {
			installedVersion = new Version(0, 0, 0, 0);
		}
		log.trace("  installed version {}, available version {}", installedVersion, availableForInstallVersion);
		log.trace("  app install directory {}", getApplicationInstallDirectoryPath());

		if ((bindingKey.getName().startsWith("3dm-win-") || "systeminfo".equals(bindingKey.getName())) && availableForInstallVersion != null
				&& availableForInstallVersion.isGreaterThan(installedVersion) && getApplicationInstallDirectory() != null) {
			final InstallState installState = newState.getDlcInstallState(bindingKey);
			// A download is needed only for UPDATE_REQUIRED or UPDATE_REQUIRED_CHAINED; other
			// states mean the newer files are already present.
			final boolean downloadRequired = ImmutableSet.of(InstallState.UPDATE_REQUIRED, InstallState.UPDATE_REQUIRED_CHAINED).contains(installState);

			broadcastJsonResult(ChorosMessageType.SOFTWARE_UPDATE_AVAILABLE,
					ImmutableMap.of("currentVersion", installedVersion,
							"newVersion", availableForInstallVersion,
							"requiresDownload", downloadRequired,
							"dlcName", bindingKey.getName()));
			return true;
		}
		return false;
	}

	/**
	 * Installs the first .msi in chops/dlc/systeminfo with basic UI and waits for msiexec to exit;
	 * Files.list does not sort, so with several MSIs the choice follows directory order.
	 */
	private void startSystemInfoInstall() {
		final Path chopsDirectory = ApplicationData.getChopsPath().toPath();
		final Path dlcDirectory = chopsDirectory.resolve(Paths.get("dlc/systeminfo"));
		try (Stream<Path> listing = Files.list(dlcDirectory)) {
			final Optional<Path> msiToRun = listing
					.filter(p -> p.toString().endsWith(".msi"))
					.findFirst();
			msiToRun.ifPresent(p -> {
				final String command = String.format(Locale.ROOT, "msiexec.exe /i \"%s\" /qb", msiToRun.get());
				try {
					Runtime.getRuntime().exec(command).waitFor();
				} catch (IOException | InterruptedException e1) {
					e1.printStackTrace();
				}

			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Client state is broadcast whether or not an MSI was found or ran.
		ClientState clientState = clientStateService.getClientState();
		broadcastJsonResult(0, ChorosMessageType.CLIENT_STATE, clientState);
	}

	public ChopsClient getChopsClient() {
		return chopsClient;
	}
}
