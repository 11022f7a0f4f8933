package com.nornetec.choros.util;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.model.type.Mode;
import com.nornetec.choros.model.type.ProductEdition;
import com.nornetec.choros.model.type.ProductFlavor;
import com.nornetec.choros.service.LicenseKeyServiceImpl;
import com.google.common.base.Charsets;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationData {

    /**
     * As a compile-time constant, this value is inlined into the classes that read it, so changing
     * it means recompiling them as well.
     */
    public static final boolean EXCLUDE_LICENSE_VERIFICATION_CHECKSUMS = false;
    /**
     * Set only through setRunning64Bit; getVersion and the system-info fallback read it, and
     * getVersion keeps its string after the first call.
     */
    private static boolean running64Bit;
    private static boolean runningArm;
    private static boolean dxrCompatible;
    private static int osBuildNumber;
    private static boolean testRun;
    private static long preWorkloadDelay;

    /**
     * Folder and registry segment used by every current ProgramData, local app data and registry
     * location; COMPANY_NAME_OLD names the earlier layout that the migration checks below still
     * look for.
     */
    public static final String COMPANY_NAME = "UL";
    private static final String COMPANY_NAME_OLD = "Nornetec";

    /**
     * Text banner written to the log; getLogLogo picks one of the three banners by product.
     */
    private static final String PCMARK =
              "  ____   ____ __  __            _    \n"
                + " |  _ \\ / ___|  \\/  | __ _ _ __| | __\n"
                + " | |_) | |   | |\\/| |/ _` | '__| |/ /\n"
                + " |  __/| |___| |  | | (_| | |  |   < \n"
                + " |_|    \\____|_|  |_|\\__,_|_|  |_|\\_\\";

    private static final String DMMARK =
              "  _____ ____  __  __            _    \n"
                + " |___ /|  _ \\|  \\/  | __ _ _ __| | __\n"
                + "   |_ \\| | | | |\\/| |/ _` | '__| |/ /\n"
                + "  ___) | |_| | |  | | (_| | |  |   < \n"
                + " |____/|____/|_|  |_|\\__,_|_|  |_|\\_\\";

    private static final String VRMARK =
              " __     ______  __  __            _    \n"
                + " \\ \\   / /  _ \\|  \\/  | __ _ _ __| | __\n"
                + "  \\ \\ / /| |_) | |\\/| |/ _` | '__| |/ /\n"
                + "   \\ V / |  _ <| |  | | (_| | |  |   < \n"
                + "    \\_/  |_| \\_\\_|  |_|\\__,_|_|  |_|\\_\\";

    private static final Logger logger = LoggerFactory.getLogger(ApplicationData.class);

    public static boolean isRunning64Bit() {
        return ApplicationData.running64Bit;
    }

    public static void setRunning64Bit(boolean running64Bit) {
        ApplicationData.running64Bit = running64Bit;
    }

    public static boolean isDxrCompatible() {
        return ApplicationData.dxrCompatible;
    }

    public static void setDxrCompatible(boolean dxrCompatible) {
        ApplicationData.dxrCompatible = dxrCompatible;
    }

    public static int getOsBuildNumber() {
        return osBuildNumber;
    }

    public static void setOsBuildNumber(int buildNumber) {
        ApplicationData.osBuildNumber = buildNumber;
    }

    public static boolean isRunningArm() {
        return runningArm;
    }

    public static void setRunningArm(boolean runningArm) {
        ApplicationData.runningArm = runningArm;
    }

    public static void setTestRun(boolean testRun) {
        ApplicationData.testRun = testRun;
    }

    public static boolean isTestRun() {
        return testRun;
    }

    /**
     * Reads the product property on every call, although the properties themselves are loaded only
     * once. Product.valueOf throws NullPointerException when the property is missing and
     * IllegalArgumentException when it names no constant, so most path getters fail the same way.
     */
    public static Product getProduct() {
        return Product.valueOf(getApplicationProperties().getProperty("product"));
    }

    public static String getLogLogo() {
        String logLogo;

        // Several product constants share one banner, and any product not listed gets the plain
        // "unknown app" text.
        switch (getProduct()) {
            case PCMARK_8:
            case PCMARK_E:
            case PCMARK_10:
                logLogo = PCMARK;
                break;
            case DM:
                logLogo = DMMARK;
                break;
            case VRMARK:
                logLogo = VRMARK;
                break;
            default:
                logLogo = "unknown app";
                break;
        }
        return logLogo;
    }

    /**
     * Selects what readPath resolves; on Windows each type maps to a known folder, except
     * SYSTEM_INFO_DIRECTORY, which comes from a registry lookup.
     */
    private enum PathType {
        DOCUMENTS, SYSTEM_INFO_DIRECTORY, APPLICATION_DATA, COMMON_APPLICATION_DATA;

    }

    private static List<String> installedDlcs = new ArrayList<>();

    private static Product product;
    private static Properties appProperties;

    private static synchronized Properties getApplicationProperties() {
        // Loaded lazily, once, under the class lock. On an IOException the error is logged and the
        // empty or partly filled Properties stays cached, so later getProperty calls return null
        // and the load is not tried again.
        if (appProperties == null) {
            appProperties = new Properties();
            try (final InputStream in = ApplicationData.class.getResourceAsStream("/application.properties")) {
                appProperties.load(in);
            } catch (IOException e) {
                logger.error("failed to load application properties", e);
            }
        }
        return appProperties;
    }

    private static Version version = null;

    public static synchronized Version getVersion() {
        if (version != null) {
            return version;
        }
        // Cached after the first call, so flags set later do not change it, and the 64-bit flag
        // wins over ARM. Example: version property "2.1.100" on a 64-bit Steam install gives
        // "2.1.100 s64"; a desktop ARM run gives "2.1.100 ARM", and any other run gives "2.1.100
        // 32".
        String arch = isRunning64Bit() ? "64" : (isRunningArm() ? "ARM" : "32");
        String steam = isSteamInstallation() ? "s" : "";
        String flavour = String.format(Locale.ROOT, "%s%s", steam, arch);
        version = new Version(String.format(Locale.ROOT, "%s %s", getApplicationProperties().getProperty("version"), flavour));
        return version;
    }

    private static final ProductEdition edition = ProductEdition.BASIC;
    private static Mode mode = Mode.DEV;
    private static String installationId;
    private static boolean isSteamInstallation = false;
    private static boolean isChopsCustomDirDefined = false;
    private static String steamDlcDir, steamUserDir;
    /**
     * Stays -1 until setPort is called.
     */
    private static int port = -1;
    /**
     * Memoized results of the synchronized getters below; null means the value has not been
     * resolved yet.
     */
    private static String cachedMyDocumentsPath;
    private static String cachedSystemInfoPath;
    private static String cachedLocalAppDataPath;
    private static String cachedCommonAppDataPath;

    private static File cachedResultSavePath;
    private static File cachedDxInfoPath;
    private static File cachedBaseLogPath;
    private static File cachedSystemInfoExecutable;
    private static File cachedChopsPath;
    private static File cachedChopsSideloadPath;
    private static File cachedLicenseKeyPath;
    private static File cachedInstallIdPath;
    private static File cachedApplicationSettingsPath;
    /**
     * Last value read by getCustomChopsPath; it is returned unchanged, possibly null, when the
     * marker file is missing.
     */
    private static File customChopsPath;
    /**
     * Evaluated during class initialization, so loading ApplicationData already reads
     * application.properties and resolves ProgramData. An exception from getProduct here makes
     * class initialization fail. getCustomPathTextFile replaces this value on each call.
     */
    private static File customPathText = new File(Paths.get(getCommonAppData(), COMPANY_NAME, ApplicationData.getProduct().getName(), "customPathInUse.txt").toString());

    public static boolean isTrace() {
        return trace;
    }

    public static void setTrace(boolean trace) {
        ApplicationData.trace = trace;
    }

    public static int getGpuCount() {
        return gpuCount;
    }

    public static void setGpuCount(int gpuCount) {
        ApplicationData.gpuCount = gpuCount;
    }

    public static ProductEdition getEdition() {
        return edition;
    }

    public static synchronized void setPort(int newPort) {
        ApplicationData.port = newPort;
    }

    public static synchronized int getPort() {
        return port;
    }

    private static int gpuCount;
    private static boolean trace;

    private static boolean useDevChops;
    private static boolean useDevPromoMsgs;

    public static synchronized File getDefaultResultSavePath() {
        if (cachedResultSavePath != null) {
            return cachedResultSavePath;
        }
        // If mkdirs fails, a RuntimeException is thrown before any writability check.
        cachedResultSavePath = createDirectoryIfMissing(new File(getMyDocumentsPath(), getProduct().getName()));
        // The Documents folder is cached before this check, so the nested getDefaultResultSavePath
        // call inside testDefaultResultSavePathIsWriteable returns that cached value instead of
        // recursing. When the folder is not writable, the cache is replaced by the ProgramData
        // Results folder, which is created but not tested itself.
        if (!testDefaultResultSavePathIsWriteable()) {
            cachedResultSavePath = createDirectoryIfMissing(
                    new File(
                            getCommonAppData(),
                            Paths.get(COMPANY_NAME, getProduct().getName(), "Results").toString()
                    )
            );
        }
        return cachedResultSavePath;
    }

    public static synchronized boolean testDefaultResultSavePathIsWriteable() {
        // Checks whatever getDefaultResultSavePath currently returns, which after a fallback is
        // the ProgramData folder rather than Documents.
        return getDefaultResultSavePath().toPath().toFile().canWrite();
    }

    public static synchronized File getProgramDataResultsPath() {
        // Not cached; each call rebuilds the path and creates the folder if it is missing.
        return createDirectoryIfMissing(
                new File(
                        getCommonAppData(),
                        Paths.get(COMPANY_NAME, getProduct().getName(), "Results").toString()
                )
        );
    }

    public static synchronized File getDefaultBaseLogPath() {
        if (cachedBaseLogPath != null) {
            return cachedBaseLogPath;
        }
        // On Windows, java.io.File accepts the forward slash in "/Log" as a separator.
        cachedBaseLogPath = createDirectoryIfMissing(new File(getMyDocumentsPath(), getProduct().getName() + "/Log"));
        return cachedBaseLogPath;
    }

    public static synchronized File getChopsPath() {
        if (cachedChopsPath != null) {
            return cachedChopsPath;
        }
        if (isSteamInstallation) {
            // If steamDlcDir is null or the folder cannot be created, the exception is logged and
            // null is returned with nothing cached, so the next call tries again.
            try {
                cachedChopsPath = createDirectoryIfMissing(new File(steamDlcDir));
            } catch (Exception e) {
                logger.info("File getChopsPath() - Exception:" + e.toString());
                return null;
            }
        } else {
            // The custom path is never cached. The marker file is read again on every call, so
            // changes by changeChopsPath take effect without a restart. Nor is the old company
            // folder, which ChopsApi's discovery moves to the current one.
            if (isCustomChopsPathDefined()) {
                return getCustomChopsPath();
            } else if (isOldNornetecDlcPathInUse()) {
                return getOldNornetecDlcChopsPath().toFile();
            } else {
                // Only this default result and the Steam folder are cached; once set, they are
                // returned even if a marker file or a non-empty old folder appears later in the
                // same process.
                cachedChopsPath = createDirectoryIfMissing(getDefaultChopsPath());
            }
        }
        return cachedChopsPath;
    }

    public static boolean hasOldChopsPathInUse() {
        // True only when the old company's chops folder has content and the current default folder
        // is empty. FileUtils.sizeOfDirectory sums file sizes, so a folder holding only zero-byte
        // files counts as empty. When the old folder has content, this check also creates the
        // current default chops folder.
        Path oldPath = Paths.get(getCommonAppData(), COMPANY_NAME_OLD, getProduct().getName(), "chops");
        if (Files.exists(oldPath)) {
            return FileUtils.sizeOfDirectory(oldPath.toFile()) > 0 && FileUtils.sizeOfDirectory(createDirectoryIfMissing(getDefaultChopsPath(true))) == 0;
        }
        return false;
    }

    public static synchronized File getDefaultChopsPath() {
        // The non-migration form, which resolves to the old company's folder while that folder is
        // in use.
        return ApplicationData.getDefaultChopsPath(false);
    }

    public static synchronized File getDefaultChopsPath(boolean dlcMigrationCall) {
        // Migration callers pass true so that they always get the new UL location, even while
        // non-empty old Nornetec chops make that the active default for everyone else.
        if (isOldNornetecDlcPathInUse() && !dlcMigrationCall) {
            return ApplicationData.getOldNornetecDlcChopsPath().toFile();
        } else {
            return new File(
                    getCommonAppData(),
                    Paths.get(COMPANY_NAME, getProduct().getName(), "chops").toString()
            );
        }
    }

    public static File getCustomPathTextFile(){
        // A marker in the working directory takes precedence. Otherwise the ProgramData path under
        // COMPANY_NAME and the product is returned whether or not that file exists. The result is
        // stored in customPathText on every call.
        customPathText = new File("customPathInUse.txt");
        if(!Files.exists(customPathText.toPath())){
            customPathText = new File( Paths.get(getCommonAppData(), COMPANY_NAME, ApplicationData.getProduct().getName(), "customPathInUse.txt").toString());
        }
        return customPathText;
    }

    private static void setCustomChopsPath(final File chopsPath) {
        final Path path = Paths.get(getCustomPathTextFile().getAbsolutePath());
        // Nothing is written when <chopsPath>\chops is already the UL default. The migration form
        // of the default is used, so an existing old Nornetec folder does not count as the
        // default here.
        if (Paths.get(chopsPath.toPath().toString(),"chops").compareTo(getDefaultChopsPath(true).toPath()) != 0) {
            // Passing the ProgramData root itself counts as a revert: the marker is deleted
            // instead of written.
            if (!chopsPath.toPath().equals(Paths.get(getCommonAppData()))) {
                try {
                    // The marker's parent folder is created first, so that createFile does not
                    // fail on a missing folder.
                    String fullPath = FilenameUtils.getFullPath(path.toString());
                    if (!Files.exists(path)) {
                        final Path directories = Files.createDirectories(Paths.get(fullPath));
                        if (Files.exists(directories)) {
                            Files.createFile(path);
                        }
                    }
                    if (Files.exists(path)) {
                        // Example: chopsPath D:\Games gives D:\Games\chops, which differs from
                        // <ProgramData>\<COMPANY_NAME>\<product>\chops, so "D:\Games" is written
                        // to the marker as UTF-8, replacing its previous content.
                        final String absolutePath = chopsPath.getAbsolutePath();
                        Files.write(path, absolutePath.getBytes(Charsets.UTF_8));
                    }
                } catch (IOException ex) {
                    // I/O failures reach changeChopsPath as unchecked exceptions; its catch
                    // handles only IOException, so they pass through it.
                    throw new RuntimeException("failed to create property file ", ex);
                }
            } else {
                if (Files.exists(path)) {
                    try {
                        Files.delete(getCustomPathTextFile().toPath());
                    } catch (IOException e) {
                        throw new RuntimeException("failed to delete property file ", e);
                    }
                }
            }
        }
    }

    public static File getCustomChopsPath() {
        final File textWithPath = getCustomPathTextFile();
        if (Files.exists(textWithPath.toPath())) {
            // Only the first line of the marker is used. A relative entry is resolved against the
            // working directory, so "dlc" with user.dir C:\App gives C:\App\dlc.
            String customPath = readFile(textWithPath.getAbsolutePath());
            if ( Paths.get(customPath).isAbsolute() ) {
                customChopsPath = new File(customPath);
            } else {
                String parent =  System.getProperty("user.dir");
                String chopsPath = Paths.get(parent, customPath).toString();
                customChopsPath = new File(chopsPath);
            }
        }
        return customChopsPath;
    }

    public static void changeChopsPath(String installerDefinedChopsPath, File defaultChopsPath) {
        Path customChopsPath = Paths.get(installerDefinedChopsPath, "chops");
        // Example: with installer path D:\Games and current chops
        // C:\ProgramData\<COMPANY_NAME>\<product>\chops, D:\Games\chops differs, so D:\Games is
        // created. The current chops contents are copied straight into D:\Games, not into a chops
        // subfolder, and D:\Games is then recorded as the custom path. If either the installer
        // path plus "chops" or the installer path itself matches the current folder, the call does
        // nothing.
        if (customChopsPath.compareTo(defaultChopsPath.toPath()) != 0) {
            File destinationFile = createDirectoryIfMissing(new File(installerDefinedChopsPath));
            if (!destinationFile.getAbsolutePath().equals(defaultChopsPath.getAbsolutePath())) { // nothing to do if installer path points to default chops directory

                if (Files.exists(defaultChopsPath.toPath())) {
                    try {
                        logger.info("Copy\u0131ng ex\u0131st\u0131ng dlc f\u0131les");
                        FileUtils.copyDirectory(defaultChopsPath, destinationFile);
                        setCustomChopsPath(destinationFile);
                    } catch (IOException e) {
                        // A failed copy is only printed, and the marker is not written, so the
                        // previous location stays in effect.
                        e.printStackTrace();
                    }
                } else {
                    // There is no existing chops folder to copy, so only the marker is written.
                    setCustomChopsPath(destinationFile);
                }
            }
        }
    }

    public static void changeChopsPath(String installerDefinedChopsPath) {
        // The currently resolved location becomes the copy source; it may be the Steam directory,
        // an earlier custom path, the old company folder, or null.
        File defaultChopsPath = ApplicationData.getChopsPath();
        changeChopsPath(installerDefinedChopsPath, defaultChopsPath);
    }

    public static Boolean isCustomChopsPathDefined() {
		// Reflects only whether the marker file exists at this moment; the static flag is
		// overwritten on every call.
		final Path customPathFile = Paths.get(getCustomPathTextFile().getAbsolutePath());

		if ( Files.exists(customPathFile) ) {
            isChopsCustomDirDefined = true;
        } else {
            isChopsCustomDirDefined = false;
        }
        return isChopsCustomDirDefined;
    }

    public static String readFile(String filename) {
        final Path path = Paths.get(filename);
        if( Files.exists(path) ) {
            try {
                // Returns the first line decoded as UTF-8, or null when the file is missing or
                // unreadable. An empty file makes get(0) throw IndexOutOfBoundsException.
                return Files.readAllLines(path, Charsets.UTF_8).get(0);
            } catch (IOException ex) {
                logger.error("failed to read property file", ex);
            }
        } else {
            logger.error("chops property file missing");
        }
        return null;
    }

    private static void writeVrmarkPerformanceManifest(File manifestFile) {
        Version version = ApplicationData.getVersion();

        // Builds a manifest whose lists are empty and whose key embeds the version, with the minor
        // number padded to two digits and the build number to four. Example: minor 3 and build 57
        // put "03" and "0057" into the key. %n writes the platform line separator, so on Windows
        // the file gets CRLF endings.
        final String manifest = String.format(
                "{%n"
                        + "  \"key\" : \"vrmark-performance-test_000000_0000%02d_00%04d_000000_______\",%n"
                        + "  \"flags\" : [ ],%n"
                        + "  \"chopsFiles\" : [ ],%n"
                        + "  \"localizations\" : [ ],%n"
                        + "  \"chainedDlcs\" : [ ]%n"
                        + "}",
                version.getMinor(),
                version.getBuildNumber());

        try (OutputStream os = new FileOutputStream(manifestFile);) {
            os.write(manifest.getBytes("UTF-8"));
        } catch (IOException x) {
            // intentionally not handled
        }
    }

    public static synchronized File getDxInfoExecutable() {
        if (cachedDxInfoPath != null) {
            return cachedDxInfoPath;
        }
        URL location = ApplicationData.class.getProtectionDomain().getCodeSource().getLocation();
        // When the code source is a build output class folder, the tool is taken relative to the
        // working directory; otherwise it sits in the folder that holds the code source, so a jar
        // at C:\App\lib\app.jar gives C:\App\lib\dxinfo.exe. Unlike the other helper lookups, this
        // one is cached, and a URI failure leaves it null and uncached.
        if (location.getPath().endsWith("build/classes/main/") || location.getPath().endsWith("out/production/classes/")) { // for unit test flavor
            cachedDxInfoPath = new File("dxinfo.exe");
        } else {
            try {
                cachedDxInfoPath = new File(new File(location.toURI()).getParentFile(), "dxinfo.exe");
            } catch (URISyntaxException e) {
                logger.error("unable to decipher path to dxinfo", e);
            }
        }
        return cachedDxInfoPath;
    }

    public static synchronized File getArchitectureDetectorPath() {
        // Same lookup as getDxInfoExecutable, but not cached, and only build/classes/main/ counts
        // as build output. A URI error gives null.
        File filePath = null;
        URL location = ApplicationData.class.getProtectionDomain().getCodeSource().getLocation();
        if (location.getPath().endsWith("build/classes/main/")) { // for unit test flavor
            filePath = new File("DetectArchitecture.exe");
        } else {
            try {
                filePath = new File(new File(location.toURI()).getParentFile(), "DetectArchitecture.exe");
            } catch (URISyntaxException e) {
                logger.error("unable to decipher path to DetectArchitecture.exe", e);
            }
        }
        return filePath;
    }

    public static synchronized File getDxrCompatibilityDetectorPath() {
        // Same uncached lookup as getArchitectureDetectorPath, for DXR_info.exe.
        File filePath = null;
        URL location = ApplicationData.class.getProtectionDomain().getCodeSource().getLocation();
        if (location.getPath().endsWith("build/classes/main/")) { // for unit test flavor
            filePath = new File("DXR_info.exe");
        } else {
            try {
                filePath = new File(new File(location.toURI()).getParentFile(), "DXR_info.exe");
            } catch (URISyntaxException e) {
                logger.error("unable to decipher path to DXR_info.exe", e);
            }
        }
        return filePath;
    }

    public static synchronized File getSystemInfoHelperPath() {
        // Same uncached lookup as getArchitectureDetectorPath, for SystemInfoHelper.exe.
        File filePath = null;
        URL location = ApplicationData.class.getProtectionDomain().getCodeSource().getLocation();
        if (location.getPath().endsWith("build/classes/main/")) { // for unit test flavor
            filePath = new File("SystemInfoHelper.exe");
        } else {
            try {
                filePath = new File(new File(location.toURI()).getParentFile(), "SystemInfoHelper.exe");
            } catch (URISyntaxException e) {
                logger.error("unable to decipher path to SystemInfoHelper", e);
            }
        }
        return filePath;
    }

    public static synchronized File getHpetTogglerPath() {
        // Same uncached lookup as getArchitectureDetectorPath; openHpetHandler runs the file it
        // returns.
        File filePath = null;
        URL location = ApplicationData.class.getProtectionDomain().getCodeSource().getLocation();
        if (location.getPath().endsWith("build/classes/main/")) { // for unit test flavor
            filePath = new File("SystemPlatformClockToggler.exe");
        } else {
            try {
                filePath = new File(new File(location.toURI()).getParentFile(), "SystemPlatformClockToggler.exe");
            } catch (URISyntaxException e) {
                logger.error("unable to decipher path to SystemPlatformClockToggler.exe", e);
            }
        }
        return filePath;
    }

    public static synchronized File geLicenseKeyPath() {
        if (cachedLicenseKeyPath != null) {
            return cachedLicenseKeyPath;
        }
        // Creates an empty license.json under ProgramData the first time, so callers always get an
        // existing file; if it cannot be created, a RuntimeException is thrown.
        cachedLicenseKeyPath = createFileIfMissing(
                new File(
                        getCommonAppData(),
                        Paths.get(COMPANY_NAME,getProduct().getName(), "license.json").toString()
                )
        );
        return cachedLicenseKeyPath;

    }

    public static synchronized File getApplicationSettingsPath() {
        if (cachedApplicationSettingsPath != null) {
            return cachedApplicationSettingsPath;
        }
        // The file name embeds getVersion().getVersionString(), so each distinct version string
        // gets its own settings file. The file is created empty under local app data.
        cachedApplicationSettingsPath = createFileIfMissing(
                new File(getLocalAppData(), Paths.get(COMPANY_NAME,getProduct().getName(), "app-settings-v" + getVersion().getVersionString() + ".json").toString())
        );
        return cachedApplicationSettingsPath;
    }

    public static synchronized File getSteamSettingsDir() {
        // Unlike the neighbouring getters, this folder is neither created nor cached.
        return new File(getLocalAppData(), Paths.get(COMPANY_NAME,getProduct().getName()).toString());
    }

    public static synchronized File getChopsSideloadPath() {
        if (cachedChopsSideloadPath != null) {
            return cachedChopsSideloadPath;
        }
        // The same folder as the first choice of getDefaultResultSavePath.
        cachedChopsSideloadPath = createDirectoryIfMissing(new File(getMyDocumentsPath(), getProduct().getName()));
        return cachedChopsSideloadPath;

    }

    public static synchronized File getSystemInfoExecutable() {
        if (cachedSystemInfoExecutable != null) {
            return cachedSystemInfoExecutable;
        }
        // Whether the file exists is not checked.
        cachedSystemInfoExecutable = new File(getSystemInfoPath(), "EasyFMSI.exe");
        return cachedSystemInfoExecutable;
    }

    public static synchronized String getInstallationId() {
        String id = installationId;

        // Lookup order is the in-memory value, then the registry, then a new random UUID written
        // back to the registry. A failed registry write is only logged, so the new ID holds for
        // this process while a later process generates another one.
        if (installationId == null || installationId.equals("")) {
            id = getInstallationIdFromRegistry();
            if (id == null || id.equals("")) {
                id = UUID.randomUUID().toString();
                storeInstallationIdToRegistry(id);
            }
            installationId = id;
        }
        return id;
    }

    // The registry path is
    // HKEY_CURRENT_USER\Software\UL\<product name>
    public static String getFullRegistryPath() {
        // The same key as getRegistryPath, prefixed with the HKCU hive abbreviation.
        return String.format("HK" + "CU\\Software\\"+COMPANY_NAME+"\\%s",getProduct().getName());
    }

    public static String getRegistryPath() {
        return String.format("Software\\"+COMPANY_NAME+"\\%s",getProduct().getName());
    }

    @Deprecated
    public static String getNornetecRegistryPath(){
        return String.format("Software\\"+COMPANY_NAME_OLD+"\\%s",getProduct().getName());
    }

    // The registry path is
    // HKEY_CURRENT_USER\Software\UL\<product name>
    private static void storeInstallationIdToRegistry(String id) {
        String registryPath = getRegistryPath();
        try {
            // The key is created first, so the value can be written even when the key does not
            // exist yet.
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, registryPath);
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, registryPath, "InstallId", id);
        } catch (Win32Exception | LinkageError ie) {
            logger.error("Could not set installation id to registry", ie);
        }
    }

    // The registry path is
    // HKEY_CURRENT_USER\Software\UL\<product name>
    private static String getInstallationIdFromRegistry() {
        String registryPath = getRegistryPath();
        String installId = null;

        // Any Win32Exception, or no registry at all (JNA link errors off Windows), gives null, which
        // makes getInstallationId create a new ID.
        try {
            if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, registryPath)) {
                // The key from getRegistryPath must exist before RegistryUtil is asked for the
                // "InstallId" value.
                installId = RegistryUtil.getRegistryKey("InstallId");
                logger.trace("Read installId {} from registry", installId);
            } else {
                logger.info("Could not read installId from registry");
            }
        } catch (Win32Exception | LinkageError ie) {
            logger.trace("Could not read installId from registry");
        }


        return installId;
    }

    public static void setSteamSettings(String dlcDir, String userDir) {
        logger.trace("this is Steam installation, dlcdir is {}, userdir is {}", dlcDir, userDir);
        // Call this before the first getChopsPath or getVersion, since both cache results that
        // depend on this flag. The method also switches LicenseKeyServiceImpl into its Steam mode.
        isSteamInstallation = true;
        steamDlcDir = dlcDir;
        steamUserDir = userDir;
        LicenseKeyServiceImpl.setSteamMode();
    }

    public static boolean isSteamInstallation() {
        return isSteamInstallation;
    }

    public static void openHpetHandler(String arg) {
        String hpetTogglerPath = getHpetTogglerPath().getAbsolutePath();
        try {
            // Starts the toggler through cmd /c with one argument and returns without waiting for
            // it or reading its output; only a failure to start is logged.
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", hpetTogglerPath, arg);
            pb.start();
        } catch (IOException e) {
            logger.error("unable to start hpet toggler");
            logger.error(e.getMessage());
        }
    }

    public static ProductFlavor getProductFlavor() {
        return isSteamInstallation ? ProductFlavor.STEAM : ProductFlavor.DESKTOP;
    }

    private static File createDirectoryIfMissing(File directory) {
        // An existing path is returned even if it is a file rather than a directory. mkdirs
        // returns false when the folder already exists, so if it appears between the two checks,
        // that also becomes a RuntimeException.
        if (directory.exists()) {
            return directory;
        }
        if (!directory.mkdirs()) {
            throw new RuntimeException("Unable to create file " + directory.getAbsolutePath());
        }
        return directory;
    }

    private static File createFileIfMissing(File file) {
        if (file.exists()) {
            return file;
        }
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                throw new RuntimeException("Unable to create folder " + parentFile.getAbsolutePath());
            }
        }
        try {
            // createNewFile returns false if the file appeared after the exists check, and that is
            // also reported as a failure.
            if (!file.createNewFile()) {
                throw new RuntimeException("Unable to create file " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to create file " + file.getAbsolutePath());
        }
        return file;
    }

    private static synchronized String getMyDocumentsPath() {
        if (cachedMyDocumentsPath != null) {
            return cachedMyDocumentsPath;
        }
        try {
            // If readPath returns null after a failed known-folder call, null is cached and the
            // lookup runs again on the next call. Only an exception switches to the TempMyDocsDir
            // fallback under the temp folder, which is not created here.
            cachedMyDocumentsPath = readPath(PathType.DOCUMENTS);
        } catch (Exception e) {
            cachedMyDocumentsPath = Paths.get(getTempDirPath(), "TempMyDocsDir").toString();
            logger.error("unable to find My Documents path, using alternative instead at " + cachedMyDocumentsPath);
        }
        return cachedMyDocumentsPath;
    }

    private static synchronized String getSystemInfoPath() {
        if (cachedSystemInfoPath != null) {
            return cachedSystemInfoPath;
        }
        try {
            cachedSystemInfoPath = readPath(PathType.SYSTEM_INFO_DIRECTORY);
        } catch (Exception e) {
            // The fallback uses Program Files (x86) when the 64-bit flag is set and Program Files
            // otherwise, under the old company name.
            cachedSystemInfoPath = Paths.get("C:\\", isRunning64Bit() ? "Program Files (x86)" : "Program Files", "Nornetec", "SystemInfo").toString();
            logger.error("unable to find System Info path, using alternative default instead at " + cachedSystemInfoPath);
        }
        return cachedSystemInfoPath;
    }

    public static synchronized String getLocalAppData() {
        if (cachedLocalAppDataPath != null) {
            return cachedLocalAppDataPath;
        }
        try {
            cachedLocalAppDataPath = readPath(PathType.APPLICATION_DATA);
        } catch (Exception e) {
            // getTempDirPath can throw a RuntimeException of its own, which then escapes this
            // catch block.
            cachedLocalAppDataPath = getTempDirPath();
            logger.error("unable to find ApplicationData path, using alternative instead at " + cachedLocalAppDataPath);
        }
        return cachedLocalAppDataPath;
    }

    private static synchronized String getCommonAppData() {
        if (cachedCommonAppDataPath != null) {
            return cachedCommonAppDataPath;
        }
        try {
            cachedCommonAppDataPath = readPath(PathType.COMMON_APPLICATION_DATA);
        } catch (Exception e) {
            // The fallback is the usual ProgramData folder. Because it is cached, every later
            // ProgramData lookup builds on it.
            cachedCommonAppDataPath = Paths.get("C:\\", "ProgramData").toString();
            logger.error("unable to find ApplicationData path, using alternative default instead at " + cachedCommonAppDataPath);
        }
        return cachedCommonAppDataPath;
    }

    private static String readPath(PathType path) {

        final Version.Platform platform = Version.Platform.currentPlatform();
        // Any other platform throws UnsupportedOperationException, which each path getter catches
        // and replaces with its fallback.
        switch (platform) {
            case WINDOWS_DESKTOP:
                return getWindowsPath(path);
            case LINUX:
            case OSX:
                // On Linux and macOS, Documents maps to the home directory and every other type to
                // ~/.chops, so app data, ProgramData and the system info folder are the same
                // directory there.
                if (path == PathType.DOCUMENTS) {
                    return System.getProperty("user.home");
                }
                return System.getProperty("user.home") + "/.chops";
            default:
                throw new UnsupportedOperationException(" platform " + platform + " is not supported for read path");
        }
    }

    private static String getWindowsPath(PathType path) {
        switch (path) {
            case DOCUMENTS:
                return getKnownFolderPath(KnownFolders.FOLDERID_Documents);
            case APPLICATION_DATA:
                return getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData);
            case COMMON_APPLICATION_DATA:
                return getKnownFolderPath(KnownFolders.FOLDERID_ProgramData);
            case SYSTEM_INFO_DIRECTORY:
                // Reads the default value of a type-library key under HKEY_CLASSES_ROOT through
                // the 64-bit registry view and returns the folder of the file it names. The key is
                // closed even if the read fails, and any Win32Exception reaches the getter's
                // fallback.
                WinReg.HKEYByReference hkeyByReference = Advapi32Util.registryGetKey(
                        WinReg.HKEY_CLASSES_ROOT,
                        "TypeLib\\{0E985ACA-E998-460F-B705-8436E606F78C}\\1.0\\0\\win32",
                        WinNT.KEY_READ | WinNT.KEY_WOW64_64KEY);
                String value;
                try {
                    value = Advapi32Util.registryGetStringValue(hkeyByReference.getValue(), null);
                } finally {
                    Advapi32Util.registryCloseKey(hkeyByReference.getValue());
                }
                return new File(value).getParent();
            default:
                throw new UnsupportedOperationException("unsupported path type " + path);
        }
    }

    /**
     * Returns the exit code together with standard output decoded in the platform charset. The
     * output is read to its end before the exit is waited for, so that a long output cannot block
     * the process on a full pipe.
     */
    public static Pair<Integer, String> runProcess(String command) throws IOException, InterruptedException {
        // Runtime.exec(String) splits the command at whitespace, so an argument that contains
        // spaces becomes several arguments.
        Process p = Runtime.getRuntime().exec(command);
        String result = ApplicationData.readResult(p.getInputStream());
        p.waitFor();
        return new Pair<>(p.exitValue(), result);
    }

    private static String readResult(InputStream in) throws IOException {
        // The stream is read to its end and closed afterwards.
        byte[] bytes = in.readAllBytes();
        in.close();
        return new String(bytes, Charset.defaultCharset());
    }

    public static synchronized Mode getMode() {
        // Defaults to PRODUCTION when the property is missing or names no Mode constant; it is
        // read from the cached properties on each call.
        Mode mode = Mode.PRODUCTION;
        try {
            mode = Mode.valueOf(getApplicationProperties().getProperty("mode"));
        } catch (Exception e) {
            // do nothing
        }
        return mode;
    }

    public static String getKnownFolderPath(Guid.GUID knownFolderId) {
        PointerByReference ptr = new PointerByReference();
        WinNT.HRESULT result = Shell32.INSTANCE.SHGetKnownFolderPath(knownFolderId, 0, null, ptr);
        // Only S_OK yields a path; any other HRESULT gives null, which the path getters cache as
        // null and so look up again on the next call.
        if (result.equals(WinError.S_OK)) {
            char delim = '\0';
            // Copies MAX_PATH UTF-16 characters from the returned buffer and keeps those before
            // the first NUL; if there is no NUL, all MAX_PATH characters remain.
            char[] array = ptr.getValue().getCharArray(0, WinDef.MAX_PATH);
            for (int i = 0; i < array.length; i++) {
                if (array[i] == delim) {
                    char[] trimmed = new char[i];
                    System.arraycopy(array, 0, trimmed, 0, i);
                    array = trimmed;
                    break;
                }
            }
            String path = new String(array);
            // The shell allocates the returned string, so it is released with CoTaskMemFree once
            // it has been copied into a Java String.
            Ole32.INSTANCE.CoTaskMemFree(ptr.getValue());
            return path;
        }
        return null;
    }

    public static long getPreWorkloadDelay() {
        return preWorkloadDelay;
    }

    public static void setPreWorkloadDelay(long preWorkloadDelay) {
        ApplicationData.preWorkloadDelay = preWorkloadDelay;
    }

    public static synchronized String getTempDirPath() {
        try {
            // A temp file is created only to learn its folder and is then deleted. getParent is
            // null only for a bare file name, and in that case the absolute file path is used.
            File tempFile = File.createTempFile("temp", "temp");
            String path = tempFile.getParent() == null ? tempFile.getAbsolutePath() : tempFile.getParent();
            Files.delete(tempFile.toPath());
            logger.trace("Temp path found at {}", path);
            return path;
        } catch (IOException e) {
            throw new RuntimeException("cannot find temp directory, " + e.getMessage());
        }
    }

    public static boolean isOldNornetecPathPresent() {
        // True as soon as the old chops folder exists, even if empty; isOldNornetecDlcPathInUse
        // also requires it to have content.
        Path oldChopsFolderStructure = ApplicationData.getOldNornetecDlcChopsPath();
        return Files.exists(oldChopsFolderStructure);
    }

    public static Path getOldNornetecDlcChopsPath() {
        return Paths.get(getCommonAppData(), COMPANY_NAME_OLD, getProduct().getName(), "chops");
    }

    public static File getOldNornetecProgramDataPathForProduct() {
        // Only builds the path; the folder is not created.
        return Paths.get(getCommonAppData(), Paths.get(COMPANY_NAME_OLD, getProduct().getName()).toString()).toFile();
    }

    public static File getOldNornetecProgramDataPath() {
        return Paths.get(getCommonAppData(), Paths.get(COMPANY_NAME_OLD).toString()).toFile();
    }

    public static File getDefaultProgramDataPathForProduct() {
        return Paths.get(getCommonAppData(), Paths.get(COMPANY_NAME, getProduct().getName()).toString()).toFile();
    }

    public static boolean isOldNornetecDlcPathInUse() {
        // getChopsPath and getDefaultChopsPath use this check, so a non-empty old folder becomes
        // the active chops location.
        if (!ApplicationData.isOldNornetecPathPresent()) {
            return false;
        }
        long oldNornetecChopsSize = FileUtils.sizeOfDirectory(ApplicationData.getOldNornetecDlcChopsPath().toFile());
        return oldNornetecChopsSize > 0;
    }

    public static synchronized boolean useDevChops() {
        // Plain synchronized flags set from outside this class; nothing here derives or checks
        // them.
        return useDevChops;
    }

    public static synchronized void setUseDevChops(boolean useDevChops) {
        ApplicationData.useDevChops = useDevChops;
    }

    public static synchronized boolean useDevPromoMsgs() {
        return useDevPromoMsgs;
    }

    public static synchronized void setUseDevPromoMsgs(boolean useDevPromoMsgs) {
        ApplicationData.useDevPromoMsgs = useDevPromoMsgs;
    }
}
