/*
 * Gathers hardware and operating-system details by running external helper executables and turning
 * their output into XML documents, DX adapter info, version and build numbers, and monitoring time
 * series. Every tool run goes through runProcess, which splits a command string into arguments,
 * drains stdout and stderr on two threads, and waits at most five minutes. Monitoring keeps state
 * across two calls: startMonitoring launches the system-info tool in monitoring mode, writing JSON
 * events to a temp file. stopMonitoring then signals that process through stdin, waits for it to
 * exit and folds each event into per-key time series. First-collected DX info and system info are
 * cached in fields, and a disabled flag stops monitoring and system-info scans before any tool
 * runs.
 */
package com.nornetec.choros.service;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.SeriesKeyUtil;
import com.nornetec.arielle.util.DocumentSearcher;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.Pair;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.choros.model.ArmSystemInfoHolder;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.monitoring.TimeSeries;
import com.nornetec.choros.monitoring.TimeSeriesImpl;
import com.nornetec.choros.util.ApplicationData;
import com.nornetec.izzy.results.systeminfo.ClockFrequency;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.DisplayPosition;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.DisplayRotation;
import com.nornetec.izzy.results.systeminfo.GpuClockFrequency;
import com.nornetec.izzy.results.systeminfo.GpuFeatureLevel;
import com.nornetec.izzy.results.systeminfo.GpuMemory;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.nornetec.izzy.results.systeminfo.PciDeviceId;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.nornetec.izzy.utils.SystemInfoParser;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Component
public class SystemInfoServiceImpl implements SystemInfoService {

    /**
     * Shared by the static helpers too, so the stream reader threads can log read failures.
     */
    private final static Logger log = LoggerFactory.getLogger(SystemInfoServiceImpl.class);

    /**
     * Live monitoring child process; set by startMonitoring and checked by both monitoring calls
     * so only one run is active at a time.
     */
    private Process monitoringProcess;

    /**
     * Temp JSON file the monitoring process appends events to; startMonitoring creates it and
     * stopMonitoring reads it, then deletes it.
     */
    @Nullable
    private File monitoringOutputFile;

    /**
     * Lazily filled by getInitialDxInfo on first call and reused afterwards.
     */
    private DxInfo initialDxInfo;

    /**
     * When true, startMonitoring returns false and getSystemInfoFile returns null, so the XML,
     * byte and ARM system-info calls yield null; the DX, architecture, DXR, OS build and version
     * probes are not gated by it.
     */
    private boolean disabled;

    /**
     * Cache read by getInitialSystemInfo; every getSystemInfo call overwrites it, so it holds the
     * latest scan rather than strictly the first.
     */
    private SystemInfo initialSystemInfo;

    /**
     * True only while getSystemInfoFile is running the system-info tool; reset on success and on
     * any throwable.
     */
    private boolean isScanning;

    public SystemInfoServiceImpl(boolean disabled) {
        this.disabled = disabled;
    }

    public SystemInfoServiceImpl() {
        this(false);
    }

    @Override
    public boolean startMonitoring() {
        if (disabled) {
            return false;
        }
        try {
            if (monitoringProcess != null && monitoringProcess.isAlive()) {
                log.error("failed to start monitoring, due to monitoring process already alive");
                return false;
            }

            // A fresh temp file per run; the tool gets its path as its last argument and writes
            // JSON events into it.
            monitoringOutputFile = File.createTempFile("fm-monitoring-", ".json");

            ProcessBuilder pb = new ProcessBuilder(
                    ApplicationData.getSystemInfoExecutable().getAbsolutePath(),
                    "--monitoring=1",
                    monitoringOutputFile.getAbsolutePath());
            monitoringProcess = pb.start();

            // Upper bound on polls for the first output, which with one-second sleeps gives the
            // tool about five minutes to start producing data.
            final int maxDataChecks = 300;

            boolean dataAppeared = false;
            // The check runs in the update clause, after the body, so the first check happens
            // right after launch with no sleep and later ones follow a one-second sleep each: up
            // to 300 checks and 299 sleeps.
            for (int i = 0; i < maxDataChecks && !dataAppeared; i++, dataAppeared = monitoringOutputFile.length() > 0) {
                if (i > 0) {
                    Thread.sleep(1000);
                }
            }
            if (dataAppeared) {
                return true;
            }
            // No data within the window means the tool is treated as broken; it is destroyed so a
            // later startMonitoring is not blocked by the alive check.
            log.error("monitoring failed to initialize");
            monitoringProcess.destroy();
            return false;
        } catch (Exception e) {
            log.error("failed to start monitoring, due to {}", e.getMessage());
            return false;
        }
    }

    @Override
    public ImmutableList<TimeSeries> stopMonitoring(Instant startTime) {
        try {
            // Nothing is running, so there is no data to collect; returns an empty list instead of
            // reading the file.
            if (monitoringProcess == null || !monitoringProcess.isAlive()) {
                return ImmutableList.of();
            }

            // The monitoring tool is told to stop through its standard input; the command must be
            // flushed or it may stay buffered and the process never exits.
            OutputStream commandStream = monitoringProcess.getOutputStream();
            commandStream.write("x/n".getBytes(Charsets.UTF_8));
            commandStream.flush();

            log.trace("waiting monitoring process to die");
            // Polls every 100 ms with no time limit, so this call blocks for as long as the tool
            // keeps running; an interrupt is printed and the loop keeps waiting.
            while (monitoringProcess.isAlive()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            log.trace("monitoring process died");

            // parse the output file for data

            ObjectMapper commonMapper = JsonUtil.getCommonMapper();
            ObjectReader reader = commonMapper.reader(ImmutableMap.class);

            // readValues walks a sequence of root-level JSON objects, one per event, so the file
            // is read one event at a time, not as a single array.
            MappingIterator<ImmutableMap<String, Object>> events = reader.readValues(monitoringOutputFile);

            // Shared across all events so points with the same series key land in one series, in
            // file order.
            Map<SeriesKey, TimeSeriesImpl> timeSeriesMap = new HashMap<>();

            while (events.hasNext()) {
                processSystemInfoEvent(startTime, timeSeriesMap, events.next());
            }
            // Order of the returned series follows HashMap iteration, not the order keys first
            // appeared.
            return ImmutableList.copyOf(timeSeriesMap.values());
        } catch (Exception e) {
            // Any read or parse failure is rethrown unchecked, while the finally block still
            // removes the temp file.
            throw new RuntimeException(e);
        } finally {
            // If the file is still locked or the delete fails for another reason, removal is
            // deferred until the JVM exits.
            if (monitoringOutputFile != null && !monitoringOutputFile.delete()) {
                monitoringOutputFile.deleteOnExit();
            }
        }
    }

    /**
     * Turns one JSON event into points whose x value is seconds since startUtcTime; events without
     * the "RootCollector/Time" key are skipped.
     */
    protected void processSystemInfoEvent(Instant startUtcTime, Map<SeriesKey, TimeSeriesImpl> timeSeriesMap,
            ImmutableMap<String, Object> event) {

        String zonedDateTimeStringWithSubSecond = (String)event.get("RootCollector/Time");
        if (zonedDateTimeStringWithSubSecond == null) {
            return;
        }

        // Keeps everything before the first '.', dropping the fractional seconds and the zone
        // suffix so LocalDateTime can parse the rest; a timestamp with no '.' makes substring
        // throw.
        String dateWithoutSubSecond =
                zonedDateTimeStringWithSubSecond.substring(0, zonedDateTimeStringWithSubSecond.indexOf('.'));

        // Finds where the zone offset starts: the last '+' or, failing that, the last '-'; the
        // fraction is cut out between the last '.' and that index.
        int zoneStartIndex = zonedDateTimeStringWithSubSecond.lastIndexOf('+');
        if (zoneStartIndex == -1) {
            zoneStartIndex = zonedDateTimeStringWithSubSecond.lastIndexOf('-');
        }
        // Prefixing "0" turns a fragment such as ".25" into "0.25" so it parses as a plain
        // fraction of a second.
        double subSeconds = Double.parseDouble(
                "0" + zonedDateTimeStringWithSubSecond.substring(zonedDateTimeStringWithSubSecond.lastIndexOf('.'),
                        zoneStartIndex));

        LocalDateTime localWallClockTime = LocalDateTime.parse(dateWithoutSubSecond);

        // The offset in the string is ignored; the wall-clock time is placed at the machine's
        // current offset, which assumes tool and JVM share a time zone.
        OffsetDateTime eventDateTime = localWallClockTime.atOffset(ZonedDateTime.now().getOffset());

        Instant dateTime = eventDateTime.toInstant();

        Duration secondsSinceStart = Duration.between(startUtcTime, dateTime);

        // getSeconds drops the sub-second part of the duration and the parsed fraction is added
        // back, so an event 12 whole seconds after start with ".25" gives 12.25.
        double time = secondsSinceStart.getSeconds() + subSeconds;

        for (Map.Entry<String, Object> eventEntry : event.entrySet()) {

            // Keys containing "NVAPI" are handled on their own path because their values may
            // arrive as strings or integers rather than doubles.
            if (eventEntry.getKey().contains("NVAPI")) {
                SeriesKey seriesKey = SeriesKeyUtil.parseByName(eventEntry.getKey());
                TimeSeriesImpl timeSeries = timeSeriesMap.get(seriesKey);
                if (timeSeries == null) {
                    timeSeries = new TimeSeriesImpl(seriesKey);
                    timeSeriesMap.put(seriesKey, timeSeries);
                }
                try {
                    // A literal 0.0 double is recorded directly; any other value is decoded
                    // through its string form.
                    if (eventEntry.getValue().equals(0.0)) {
                        timeSeries.addPoint(time, 0.0);
                    } else {
                        // Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so
                        // "0x1F" becomes 31; a string with a decimal point throws and is only
                        // logged.
                        long longValue = Long.decode(eventEntry.getValue().toString());
                        timeSeries.addPoint(time, longValue);
                    }
                } catch (NumberFormatException ex) {
                    log.debug("Time series found but output was not in a good format {} : {}", eventEntry.getKey(),
                            eventEntry.getValue());
                }
                // NVAPI keys never fall through to the double-only path below, so each is handled
                // once.
                continue;
            }

            // Every other key is recorded only when its value is a Double; strings, integers and
            // nested objects are ignored.
            if (eventEntry.getValue() instanceof Double) {
                SeriesKey seriesKey = SeriesKeyUtil.parseByName(eventEntry.getKey());
                TimeSeriesImpl timeSeries = timeSeriesMap.get(seriesKey);
                if (timeSeries == null) {
                    timeSeries = new TimeSeriesImpl(seriesKey);
                    timeSeriesMap.put(seriesKey, timeSeries);
                }
                timeSeries.addPoint(time, (Double)eventEntry.getValue());
            }
        }
    }

    /**
     * Runs the system-info tool once and returns the temp file it wrote to, or null when disabled,
     * the tool is not executable, or the temp file cannot be created; the file may be empty if the
     * tool failed.
     */
    private File getSystemInfoFile(boolean armArchitecture) {
        if (disabled) {
            return null;
        }
        File systemInfoExecutable = ApplicationData.getSystemInfoExecutable();
        File siResultFile = null;

        if (!systemInfoExecutable.canExecute()) {
            log.error("no such executable " + systemInfoExecutable.getAbsolutePath());
            return null;
        }

        // For the x86 case the parameter is empty; runProcess's splitter turns the resulting
        // double space into no argument, so the tool gets just the result path.
        String miniSiParameter = armArchitecture ? "--minisi=json" : "";

        try {
            siResultFile = File.createTempFile("fm-si-", ".xml");
            log.trace("starting system information gathering");
            isScanning = true;
            // Both paths are quoted so runProcess keeps paths with spaces as single arguments.
            String command = String.format("\"%s\" %s \"%s\"", systemInfoExecutable.getAbsolutePath(), miniSiParameter,
                    siResultFile.getAbsolutePath());

            Pair<Integer, String> p = runProcess(command);

            isScanning = false;
            // The exit code is only logged; callers judge success by the file's contents.
            log.trace("completed system information gathering, exit code {}", p.first);
        } catch (Throwable t) {
            isScanning = false;
            log.error("failed to run system info", t);
        }
        return siResultFile;

    }

    /**
     * Collect system info as an XML document
     */
    @Override
    public Document getSystemInfoXml() {

        File siResultFile = getSystemInfoFile(false);

        Document siXml = null;
        // An empty or missing result counts as failure; deleteQuietly tolerates the null file
        // case.
        if (siResultFile == null || siResultFile.length() == 0) {
            FileUtils.deleteQuietly(siResultFile);
            return null;
        }
        try (InputStream stream = new BufferedInputStream(new FileInputStream(siResultFile))) {
            siXml = XmlUtil.streamToDocument(stream);
        } catch (Throwable t) {
            log.error("failed to run system info", t);
            return null;
        } finally {
            // Runs on success and on parse failure, so each scan's temp file is removed or a
            // warning is logged.
            if (!siResultFile.delete()) {
                log.warn("delete of si temporary file {} failed.", siResultFile.getAbsolutePath());
            }
        }

        return siXml;
    }

    @Override
    public byte[] getSystemInfoBytes() {
        // Unlike getSystemInfoXml this does not reject an empty file, so a run that wrote nothing
        // gives a zero-length array; null comes back only when no file exists or reading fails.
        byte[] siBytes = null;
        File siResultFile = getSystemInfoFile(false);
        if (siResultFile == null) {
            return null;
        }

        try {
            InputStream stream = new BufferedInputStream(new FileInputStream(siResultFile));
            siBytes = ByteStreams.toByteArray(stream);
            stream.close();
            if (!siResultFile.delete()) {
                log.warn("delete of si temporary file {} failed.", siResultFile.getAbsolutePath());
            }
        } catch (Throwable t) {
            log.error("failed to run system info", t);
        }

        return siBytes;
    }

    @Override
    public DxInfo getDxInfo() {
        // Each call runs the DX info tool again; a missing or unparsable output becomes
        // DxInfo.NO_DX_INFO.
        return getDxInfo(getDxInfoXml());
    }

    @Override
    public DxInfo getInitialDxInfo() {
        // Scans only on the first call; a NO_DX_INFO result is not null, so it is cached as well.
        if (initialDxInfo == null) {
            initialDxInfo = getDxInfo();
        }

        return initialDxInfo;
    }

    @Override
    public SystemInfo getInitialSystemInfo() {
        // Relies on getSystemInfo filling the field; if that yields null, the next call scans
        // again.
        if (initialSystemInfo == null) {
            initialSystemInfo = getSystemInfo();
        }

        return initialSystemInfo;
    }

    @Override
    public boolean isInitialSystemInfoCollected() {
        return initialSystemInfo != null;
    }

    @Override
    public boolean isSystemInfoScanInProgress() {
        return isScanning();
    }

    /**
     * Runs the architecture detector and returns true only when exit code 0 and the trimmed stdout
     * is exactly "ARM64"; any missing tool, run failure or other output gives false.
     */
    @Override
    public boolean isArmArchitecture() {
        File detectArchitectureExe = ApplicationData.getArchitectureDetectorPath();

        if (!detectArchitectureExe.canExecute()) {
            log.error("no such executable " + detectArchitectureExe.getAbsolutePath());
            return false;
        }

        Pair<Integer, String> p = null;
        log.trace("Starting architecture detection");
        try {
            String command = String.format("\"%s\"", detectArchitectureExe.getAbsolutePath());

            p = runProcess(command);
        } catch (Throwable t) {
            log.error("failed to run architecture detection", t);
            return false;
        }

        // streamReader always stores a non-null string, so output can be trimmed without a null
        // check.
        int exitCode = p.first;
        String output = p.second;

        if (exitCode != 0) {
            log.error("Architecture detection exited with code {}", exitCode);
            return false;
        }

        try {
            String architecture = output.trim();
            log.trace("Architecture is {}", architecture);
            return architecture.equals("ARM64");

        } catch (IllegalArgumentException e) {
            log.error("failed to parse detected OpenGL version {}", output);
        }

        return false;
    }

    /**
     * Scans CRLF-separated detector output for the first line starting with "RaytracingTier" and
     * returns the trimmed text after its first colon, e.g. "RaytracingTier: 10" gives "10"; "0"
     * when absent or the input is null.
     */
    private String getDxrVersion(String detectionStr) {
        String version = "0";
        if (detectionStr != null) {
            // Splitting on "\r\n" only means output with bare "\n" endings arrives as one line and
            // matches only if that text starts with the key.
            String lines[] = detectionStr.split("\r\n");

            for (String line : lines) {
                if (line.trim().startsWith("RaytracingTier")) {

                    int index = line.indexOf(":");

                    if (index > -1) {
                        version = line.substring(index + 1).trim();
                        break;
                    }
                }
            }
        }

        return version;
    }

    @Override
    public boolean isDxrCompatible() {
        // True only when the detector exits with 0 and reports the tier value "10"; any other
        // outcome returns false.
        File detectDxrCompatibilityExe = ApplicationData.getDxrCompatibilityDetectorPath();

        if (!detectDxrCompatibilityExe.canExecute()) {
            log.error("no such executable " + detectDxrCompatibilityExe.getAbsolutePath());

            return false;
        }

        Pair<Integer, String> p = null;
        log.trace("Starting DXR compatibility detection");

        // Run the DXR compatibility detector

        try {
            String command = String.format("\"%s\"", detectDxrCompatibilityExe.getAbsolutePath());

            p = runProcess(command);
        } catch (Throwable t) {
            log.error("Failed to run DXR compatibility detection", t);

            return false;
        }

        // Check exit code

        int exitCode = p.first;

        String output = p.second;

        if (exitCode != 0) {
            log.error("DXR compatibility detection exited with code {}", exitCode);

            return false;
        }

        // Get DXR version capability

        try {
            // Trimming only touches the ends; inner lines are trimmed again inside getDxrVersion
            // before the key test.
            String detectionStr = output.trim();
            log.trace("Detection result is {}", detectionStr);

            return getDxrVersion(detectionStr).equals("10"); // if the DXR version is 1.0, return true

        } catch (IllegalArgumentException e) {
            log.error("failed to parse detected DXR version {}", output);
        }

        return false;
    }

    /// <summary>
    /// Gets the windows build from the output of systeminfo command
    /// </summary>
    private int getWindowsBuildNumber(String source) {
        // Returns 0 when no line starts with "OS Version", nothing matches, or parsing throws; a
        // later matching line overwrites an earlier one.
        int buildNumber = 0;

        try {
            String lines[] = source.split("\n");

            for (String line : lines) {
                if (line.startsWith("OS Version")) {
                    // The greedy leading ".*" pushes the capture as far right as it can go, so for
                    // "OS Version: 10.0.19045 N/A Build 19045" the group is ".0.19045" and
                    // parts[2] is "19045".
                    String regex = ".*(\\d*\\.\\d*\\.\\d*).*";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String versionStr = matcher.group(1);
                        String[] parts = versionStr.split("\\.");
                        // Split of ".0.19045" gives ["", "0", "19045"]; a too-short split or
                        // non-numeric part throws and is caught below as 0.
                        buildNumber = Integer.parseInt(parts[2]);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not get windows build number", e);
        }

        return buildNumber;
    }

    @Override
    public int getOsBuildNumber() {
        // Runs the platform "systeminfo" command and returns its OS build number, or 0 on any run
        // failure, non-zero exit or unparsable output.
        Pair<Integer, String> p = null;
        log.trace("Starting OS version detection");
        try {
            String command = "systeminfo";

            p = runProcess(command);
        } catch (Throwable t) {
            log.error("Failed to run OS version detection", t);
            return 0;
        }

        // Check exit code

        int exitCode = p.first;

        String output = p.second;

        if (exitCode != 0) {
            log.error("OS version detection exited with code {}", exitCode);
            return 0;
        }

        // Get OS build number

        try {
            String detectionStr = output.trim();
            log.trace("Detection result is {}", detectionStr);

            return getWindowsBuildNumber(detectionStr);

        } catch (IllegalArgumentException e) {
            log.error("failed to parse detected OS build number");
        }

        return 0;
    }

    @Override
    public Document getArmSystemInfo() {
        Document systemInfo = null;
        File easyFmsiFile = getSystemInfoFile(true);
        if (easyFmsiFile != null) {
            // Parse JSON
            try {
                Version version = getSystemInfoVersion();
                String content = FileUtils.readFileToString(easyFmsiFile, "UTF-8");
                ArmSystemInfoHolder armSystemInfoHolder = JsonUtil.deserialize(content, ArmSystemInfoHolder.class);
                systemInfo = XmlUtil.newDocument("System_Info");
                Element rootElement = XmlUtil.getRootElement(systemInfo);
                if (version != null) {
                    Element versionElement = XmlUtil.addElement(rootElement, "Version");
                    // Only the first three version components are written.
                    versionElement.setTextContent(version.getVersionString(3));
                }
                if (armSystemInfoHolder != null) {
                    Element armElement = XmlUtil.addElement(rootElement, "Mini_System_Info");
                    Element osElement = XmlUtil.addElement(armElement, "Operating_System");
                    osElement.setTextContent(armSystemInfoHolder.getContent().getOs());

                    Element processorVendorElement = XmlUtil.addElement(armElement, "CPU_Vendor");
                    processorVendorElement.setTextContent(armSystemInfoHolder.getContent().getCpuVendor());

                    Element processorElement = XmlUtil.addElement(armElement, "CPU_Name");
                    processorElement.setTextContent(armSystemInfoHolder.getContent().getCpuName());

                    Element gpuElement = XmlUtil.addElement(armElement, "GPU_Name");
                    gpuElement.setTextContent(armSystemInfoHolder.getContent().getGpuName());

                    Element memoryElement = XmlUtil.addElement(armElement, "Memory");
                    memoryElement.setTextContent(armSystemInfoHolder.getContent().getMemory());
                } else {
                    log.trace("Could not parse ARM systeminfo {}", content);
                }

            } catch (Exception e) {
                // A failure after the document is created leaves that partly built document as the
                // return value; a failure before it leaves null.
                log.error("Could not read ARM systeminfo", e);
            }

            // The temp file is removed whether or not parsing succeeded; a failed delete is only
            // traced.
            if (!easyFmsiFile.delete()) {
                log.trace("Could not delete temporary file {}", easyFmsiFile.getAbsolutePath());
            }
        }

        return systemInfo;
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Lets other code set the flag read by isSystemInfoScanInProgress, independent of
     * getSystemInfoFile.
     */
    public void setScanning(boolean scanning) {
        isScanning = scanning;
    }

    /**
     * Maps each /GraphicsDeviceCaps/Adapter node, in document order, to one GPU entry; numeric
     * fields that are missing or malformed become 0 through safeInt and safeLong.
     */
    public DxInfo getDxInfo(Document dxInfoXml) {
        if (dxInfoXml == null) {
            return DxInfo.NO_DX_INFO;
        }

        DocumentSearcher searcher = new DocumentSearcher(dxInfoXml);
        DxInfo dxInfo = new DxInfo();

        searcher.nodes("/GraphicsDeviceCaps/Adapter").stream().forEachOrdered(adapter -> {
            String dxFeatureLevel = searcher.xpath(adapter, "DxFeatureLevel/text()");
            String adapterName = searcher.xpath(adapter, "Description/text()");
            int vendorId = safeInt(searcher.xpath(adapter, "VendorId/text()"));
            int deviceId = safeInt(searcher.xpath(adapter, "DeviceId/text()"));
            int revision = safeInt(searcher.xpath(adapter, "Revision/text()"));
            long dedicatedVideoMemory = safeLong(searcher.xpath(adapter, "DedicatedVideoMemory/text()"));
            long dedicatedSystemMemory = safeLong(searcher.xpath(adapter, "DedicatedSystemMemory/text()"));
            long sharedSystemMemory = safeLong(searcher.xpath(adapter, "SharedSystemMemory/text()"));
            // Reported memory is dedicated system plus dedicated video memory in bytes, divided
            // down to MiB: 4294967296 + 0 bytes gives 4096.
            int memoryInMb = (int)((dedicatedSystemMemory + dedicatedVideoMemory) / 1024 / 1024);

            String adapterLuid = searcher.xpath(adapter, "AdapterLuid/text()");
            String flags = searcher.xpath(adapter, "Flags/text()");

            GpuFeatureLevel featureLevel = new GpuFeatureLevel(D3dFeatureLevel.getByString(dxFeatureLevel));

            ImmutableList.Builder<DisplayDevice> displays = ImmutableList.builder();
            searcher.nodes(adapter, "Output").forEach(output -> {
                // Each Output child becomes one display with position, rotation, desktop
                // attachment and its list of modes.
                DisplayPosition position = DisplayPosition.fromRectangleString(
                        searcher.xpath(output, "DesktopCoordinates/text()"));
                // Only the exact text "1" counts as attached; missing or other values give false.
                boolean attachedToDesktop = "1".equals(searcher.xpath(output, "AttachedToDesktop/text()"));
                DisplayRotation rotation = DisplayRotation.getByDxgiConstant(
                        safeInt(searcher.xpath(output, "Rotation/text()")));

                ImmutableSet.Builder<DisplayResolution> displayModes = ImmutableSet.builder();
                searcher.nodes(output, "Mode").stream().forEachOrdered(m -> {
                    // Each Mode text is "width,height", e.g. "1920,1080"; a malformed mode throws
                    // out of getDxInfo, since only these two parses are not guarded.
                    String[] parts = m.getTextContent().split(",");
                    // The set builder drops duplicate resolutions while keeping first-seen order
                    // before it is copied into the display's list.
                    displayModes.add(new DisplayResolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
                });

                displays.add(new DisplayDevice("", position, rotation, attachedToDesktop,
                        ImmutableList.copyOf(displayModes.build())));
            });

            // DX output has no clock data or PCI subsystem info, so clocks are zeroed and the
            // extra PCI fields are 0 or empty strings.
            dxInfo.addGpu(new GraphicsProcessingUnit(
                    adapterName, null, null,
                    new PciDeviceId(deviceId, vendorId, 0, 0, revision, "", ""),
                    new GpuClockFrequency(
                            new ClockFrequency(0.0, 0.0),
                            new ClockFrequency(0.0, 0.0),
                            new ClockFrequency(0.0, 0.0)),
                    new GpuMemory(memoryInMb, ""),
                    null,
                    featureLevel,
                    displays.build()));
        });

        return dxInfo;
    }

    private Document getDxInfoXml() {
        String dxXml = getDxInfoString();

        // Null means the tool was not executable or failed to run; a non-null string can still
        // fail XML parsing and also yield null.
        if (dxXml == null) {
            return null;
        }

        Document dxInfoXml = null;

        try {
            dxInfoXml = XmlUtil.stringToDocument(dxXml);
        } catch (Throwable t) {
            log.error("failed to run dx info", t);
        }

        return dxInfoXml;
    }

    /// Get the raw xml output of the DxInfo executable
    private String getDxInfoString() {

        // Returns the tool's stdout regardless of exit code; only a missing executable or a thrown
        // error gives null.
        File dxInfoExecutable = ApplicationData.getDxInfoExecutable();

        if (!dxInfoExecutable.canExecute()) {
            log.error("no such executable " + dxInfoExecutable.getAbsolutePath());
            return null;
        }

        try {

            String command = String.format("\"%s\"", dxInfoExecutable.getAbsolutePath());

            log.trace("starting dx information gathering");
            Pair<Integer, String> p = runProcess(command);
            log.trace("completed dx information gathering, exit code {}", p.first);

            return p.second;

        } catch (Throwable t) {
            log.error("failed to run dx info", t);
        }

        // return null on any kind of failure
        return null;
    }

    @Override
    public SystemInfo getSystemInfo() {
        // Scans without monitoring data and stores the result as the cached initial system info.
        initialSystemInfo = getSystemInfo(getSystemInfoXml(), null);
        return initialSystemInfo;
    }

    @Override
    public Version getSystemInfoVersion() {
        try {
            File systemInfoExecutable = ApplicationData.getSystemInfoExecutable();

            if (!systemInfoExecutable.canExecute()) {
                throw new RuntimeException("no such executable " + systemInfoExecutable.getAbsolutePath());
            }

            // The tool's stdout for --version is passed whole to the Version constructor; a parse
            // failure lands in the catch below.
            String command = String.format("\"%s\" --version", systemInfoExecutable.getAbsolutePath());
            Pair<Integer, String> p = runProcess(command);
            return new Version(p.second);
        } catch (Throwable t) {
            log.trace("failed to get system info version", t);
            log.error("failed to get system info version");
        }

        // Zero version is the failure value, so callers never get null from this method.
        return new Version(0, 0, 0, 0);
    }

    @Override
    public SystemInfo getSystemInfo(Document siXml, ImmutableMap<String, ImmutableList<Double>> monitoringData) {
        // A new parser per call, so no parser state is kept between scans.
        SystemInfoParser systemInfoParser = new SystemInfoParser();
        return systemInfoParser.getSystemInfo(siXml, monitoringData);
    }

    /**
     * Decimal parse where null, blank or malformed input all become 0: " 42 " gives 42, "abc"
     * gives 0.
     */
    private int safeInt(String number) {
        try {
            return safeInt(number, 10);
        } catch (NumberFormatException e) {
            log.trace("Unable to parse original value to int {}", number);
            return 0;
        }
    }

    /**
     * Throws NumberFormatException for non-numeric text; only the single-argument wrapper turns
     * that into 0.
     */
    private int safeInt(String number, int radix) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0;
        }
        return Integer.parseInt(number, radix);
    }

    /**
     * Same rules as safeInt, for values such as byte counts that exceed int range.
     */
    private long safeLong(String number) {
        try {
            return safeLong(number, 10);
        } catch (NumberFormatException e) {
            log.trace("Unable to parse original value to long {}", number);
            return 0;
        }
    }

    /**
     * Throws on malformed input, like the int version; only the wrapper turns that into 0.
     */
    private long safeLong(String number, int radix) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0;
        }
        return Long.parseLong(number, radix);
    }

    /**
     * Returns the exit code with stdout and stderr text; the command string is split into
     * arguments rather than given to a shell.
     */
    private static Pair<Integer, Pair<String, String>> runProcessWithErrorOutput(String command)
            throws IOException, InterruptedException {
        // Quoted parts are one argument each, without their quotes, so quoted paths start on every platform.
        Process p = Runtime.getRuntime().exec(Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command).results()
                .map(m -> m.group(1) != null ? m.group(1) : m.group(2)).toArray(String[]::new));

        // Both streams are read on their own threads so a process filling one pipe cannot block
        // while the other is being waited on.
        InputStream inputStream = p.getInputStream();
        InputStream errorStream = p.getErrorStream();

        // One-element arrays serve as result slots the reader lambdas can write to; the joins
        // below make their writes visible here.
        String[] inData = new String[1];
        String[] errData = new String[1];

        Thread inReader = new Thread(streamReader(inputStream, inData), "stdout reader");
        Thread errReader = new Thread(streamReader(errorStream, errData), "stderr reader");

        inReader.start();
        errReader.start();

        // give five minutes for process to execute
        p.waitFor(5L, TimeUnit.MINUTES);
        // Kills the process if the five-minute wait ran out; a process that already exited is
        // unaffected.
        p.destroyForcibly();

        // The readers finish once the process's pipes close, so joining after the kill ensures all
        // output has been captured.
        inReader.join();
        errReader.join();

        int exitValue = p.exitValue();

        return new Pair<>(exitValue, new Pair<>(inData[0], errData[0]));
    }

    /**
     * Drops stderr and keeps the exit code and stdout, the shape every caller here uses.
     */
    private static Pair<Integer, String> runProcess(String command) throws IOException, InterruptedException {
        Pair<Integer, Pair<String, String>> result = runProcessWithErrorOutput(command);
        return new Pair<>(result.getFirst(), result.getSecond().getFirst());
    }

    /**
     * Builds a task that reads the stream to its end and stores the decoded text in data[0]; a
     * read error keeps whatever bytes arrived before it.
     */
    private static Runnable streamReader(InputStream inputStream, String[] data) {
        return () -> {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try {
                int b = 0;
                // Reads one byte at a time; output size is bounded only by memory.
                while ((b = inputStream.read()) != -1) {
                    bout.write(b);
                }

            } catch (IOException e) {
                log.error("reading failed", e);
            }
            byte[] bytes = bout.toByteArray();

            // Output of two or more bytes whose leading bytes match these checks on 0xFE and 0xFF
            // is decoded as UTF-16, which uses a leading byte-order mark to choose endianness.
            if (bytes.length >= 2 &&
                    ((((bytes[0] & 0xFF) == 0xFE) && ((bytes[1] & 0xFF) == 0xFF)) || ((bytes[1] & 0xFF) == 0xFE)
                            || ((bytes[0] & 0xFF) == 0xFF))) {
                // big endian or little endian byte order
                data[0] = new String(bytes, Charsets.UTF_16);
            }

            // Anything not taken as UTF-16 is decoded as ISO-8859-1, which maps every byte to a
            // character, so the slot is never left null, even for empty output.
            if (data[0] == null) {
                data[0] = new String(bytes, Charsets.ISO_8859_1);
            }

        };
    }

}
