/*
 * Runs SystemInfoServiceImpl against real executables copied from stubs/ into the paths
 * ApplicationData gives, and compares what it reports with this Linux machine's /proc/cpuinfo and
 * /etc/os-release. For the whole class user.home points at a temp folder, which is deleted at the
 * end, and the old value is restored. After each test both executables are deleted, so a test that
 * installs nothing finds no scanner. Every test builds its own service, so no scan result carries
 * over between tests.
 */
package com.nornetec.choros.service;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.Version;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.monitoring.TimeSeries;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs the scanner stand-ins from stubs/ where ApplicationData looks for them (EasyFMSI.exe under
 * the temp user.home, dxinfo.exe next to the classes folder).
 */
public class SystemInfoServiceImplTest {

    /**
     * Uses the basedir system property when set, otherwise the working directory.
     */
    private static final File STUBS = new File(System.getProperty("basedir", "."), "stubs");
    private static String oldHome;
    private static Path home;

    @BeforeClass
    public static void pointHomeAtTemp() throws IOException {
        // Saved so restoreHome can put it back.
        oldHome = System.getProperty("user.home");
        home = Files.createTempDirectory("si-home");
        System.setProperty("user.home", home.toString());
    }

    @AfterClass
    public static void restoreHome() throws IOException {
        System.setProperty("user.home", oldHome);
        FileUtils.deleteDirectory(home.toFile());
    }

    @After
    public void removeScanners() {
        // The result of delete is ignored, so a test that installed nothing does not fail here.
        ApplicationData.getSystemInfoExecutable().delete();
        ApplicationData.getDxInfoExecutable().delete();
    }

    /**
     * Creates the target's folders, overwrites any earlier copy and requires the executable bit to
     * be set.
     */
    private static void install(Path source, File target) throws IOException {
        Files.createDirectories(target.getParentFile().toPath());
        Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(target.setExecutable(true));
    }

    private static void installScanners() throws IOException {
        install(new File(STUBS, "EasyFMSI.exe").toPath(), ApplicationData.getSystemInfoExecutable());
        install(new File(STUBS, "dxinfo.exe").toPath(), ApplicationData.getDxInfoExecutable());
    }

    @Test(timeout = 60000)
    public void scanReportsThisMachine() throws Exception {
        installScanners();
        SystemInfoServiceImpl service = new SystemInfoServiceImpl();

        SystemInfo si = service.getSystemInfo();

        String cpuinfo = FileUtils.readFileToString(new File("/proc/cpuinfo"), StandardCharsets.UTF_8);
        // Counts lines starting with processor, one per logical CPU; with 8 such lines split gives
        // 9 parts, since the empty text before the first match is kept, so subtracting 1 gives 8.
        int threads = cpuinfo.split("(?m)^processor\\s*:").length - 1;
        // Captures the PRETTY_NAME value without its opening quote, up to a closing quote or the
        // end of the line.
        Matcher osName = Pattern.compile("(?m)^PRETTY_NAME=\"?([^\"\\n]*)")
                .matcher(FileUtils.readFileToString(new File("/etc/os-release"), StandardCharsets.UTF_8));
        assertTrue(osName.find());
        // The reported OS specification is that name followed by a space and further text.
        assertTrue(si.getOs().getSpecification().startsWith(osName.group(1) + " "));
        // Thread counts summed over all CPUs must match the /proc/cpuinfo count.
        assertEquals(threads, si.getCpu().stream().mapToInt(c -> c.getThreadCount()).sum());
        assertTrue(si.getMotherboard().getMemory().getTotalSizeMb() > 0);
        assertFalse(service.isSystemInfoScanInProgress());
        // The first scan's result is kept and returned as the initial system info.
        assertSame(si, service.getInitialSystemInfo());
        // the quoted --version command line starts here too
        assertEquals(new Version("1.0.0"), service.getSystemInfoVersion());

        // Passing the ARM info through getSystemInfo yields an ARM result with the same memory
        // total.
        SystemInfo arm = service.getSystemInfo(service.getArmSystemInfo(), null);
        assertTrue(arm.isArm());
        assertEquals(si.getMotherboard().getMemory().getTotalSizeMb(), arm.getMotherboard().getMemory().getTotalSizeMb());

        // no GPU needs to be present, but the adapter list is read
        assertNotSame(DxInfo.NO_DX_INFO, service.getDxInfo());
    }

    @Test(timeout = 60000)
    public void monitoringYieldsSeriesBetweenStartAndStop() throws Exception {
        installScanners();
        SystemInfoServiceImpl service = new SystemInfoServiceImpl();
        // Taken before startMonitoring; the series times are checked as seconds from this instant.
        Instant start = Instant.now();

        assertTrue(service.startMonitoring());
        // Long enough for the clock series to gather at least two samples.
        Thread.sleep(1200);
        ImmutableList<TimeSeries> series = service.stopMonitoring(start);

        TimeSeries clock = series.stream()
                .filter(s -> s.getName().endsWith("ProcessorCoreClockFrequency")).findFirst().get();
        assertTrue(clock.getTimes().length >= 2);
        for (double time : clock.getTimes()) {
            // Allows samples up to 1.5 seconds before start and under 30 seconds after it.
            assertTrue(time > -1.5 && time < 30);
        }
        assertTrue(clock.getValues()[0] > 0);
        // a second stop finds no process and gives nothing
        assertEquals(ImmutableList.of(), service.stopMonitoring(start));
    }

    @Test(timeout = 60000)
    public void withoutScannerThereIsNoInfo() {
        // No scanners are installed and removeScanners deleted any earlier copies.
        SystemInfoServiceImpl service = new SystemInfoServiceImpl();

        assertSame(SystemInfo.NO_SYSTEM_INFO, service.getSystemInfo());
        DxInfo dx = service.getDxInfo();
        assertSame(DxInfo.NO_DX_INFO, dx);
        // Even the empty DxInfo gives a primary display, with a 0 by 0 resolution.
        assertEquals(new DisplayResolution(0, 0), dx.getPrimaryDisplaydevice(dx.getGpus()).getResolution());
        assertFalse(service.startMonitoring());
        // Without a scanner the version reads 0.0.0.0.
        assertEquals(new Version(0, 0, 0, 0), service.getSystemInfoVersion());
    }

    @Test(timeout = 60000)
    public void scannerThatFailsToStartLeavesNoScanInProgress() throws Exception {
        File scanner = ApplicationData.getSystemInfoExecutable();
        Path broken = Files.createTempFile(home, "broken", ".exe");
        // A script naming an interpreter that does not exist, so starting the process fails.
        Files.write(broken, "#!/nonexistent/interpreter\n".getBytes(StandardCharsets.UTF_8));
        install(broken, scanner);
        SystemInfoServiceImpl service = new SystemInfoServiceImpl();

        assertSame(SystemInfo.NO_SYSTEM_INFO, service.getSystemInfo());
        // A failed start must still clear the scan-in-progress flag.
        assertFalse(service.isSystemInfoScanInProgress());
    }

    @Test(timeout = 60000)
    public void systemInfoOffSkipsScanAndMonitoring() throws Exception {
        installScanners();
        // The scanners are installed, but the true flag still keeps the service from scanning or
        // monitoring.
        SystemInfoServiceImpl service = new SystemInfoServiceImpl(true);

        assertSame(SystemInfo.NO_SYSTEM_INFO, service.getSystemInfo());
        assertFalse(service.startMonitoring());
    }
}
