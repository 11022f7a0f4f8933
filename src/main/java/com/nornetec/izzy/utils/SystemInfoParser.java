/*
 * Turns a system-information XML document, plus optional monitoring time series, into one
 * SystemInfo result. getSystemInfo first reduces the monitoring series to peak GPU and CPU clocks
 * held in a ClockData. It then reads fixed XPath locations through a single DocumentSearcher. When
 * a Mini_System_Info node exists, only its five text fields are read, into an ArmSystemInfo.
 * Otherwise helper methods fill or append to the same SystemInfo with the OS, GPU, CPU,
 * motherboard and memory, battery, sync-setting, storage and power data. The safe* helpers map
 * null or blank text to zero but still throw on malformed numbers.
 */
package com.nornetec.izzy.utils;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.si.MemoryType;
import com.nornetec.arielle.model.types.internal.BatteryType;
import com.nornetec.arielle.util.DocumentSearcher;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.izzy.results.systeminfo.ArmSystemInfo;
import com.nornetec.izzy.results.systeminfo.Battery;
import com.nornetec.izzy.results.systeminfo.Cache;
import com.nornetec.izzy.results.systeminfo.CacheType;
import com.nornetec.izzy.results.systeminfo.CentralProcessingUnit;
import com.nornetec.izzy.results.systeminfo.ClockData;
import com.nornetec.izzy.results.systeminfo.ClockFrequency;
import com.nornetec.izzy.results.systeminfo.CpuCore;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.DisplayPosition;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.DisplayRotation;
import com.nornetec.izzy.results.systeminfo.DriverInfo;
import com.nornetec.izzy.results.systeminfo.GpuClockFrequency;
import com.nornetec.izzy.results.systeminfo.GpuFeatureLevel;
import com.nornetec.izzy.results.systeminfo.GpuMemory;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.nornetec.izzy.results.systeminfo.InstructionSet;
import com.nornetec.izzy.results.systeminfo.Memory;
import com.nornetec.izzy.results.systeminfo.MemoryDevice;
import com.nornetec.izzy.results.systeminfo.Motherboard;
import com.nornetec.izzy.results.systeminfo.OperatingSystem;
import com.nornetec.izzy.results.systeminfo.PciDeviceId;
import com.nornetec.izzy.results.systeminfo.StorageDevice;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Has no fields; every method works only on its arguments and on the SystemInfo it is handed.
 */
public class SystemInfoParser {

    /**
     * A null document returns the shared NO_SYSTEM_INFO constant rather than a fresh object. A
     * null monitoringData is allowed and yields an empty ClockData, so every clock then comes from
     * the XML alone.
     */
    public SystemInfo getSystemInfo(Document siXml, ImmutableMap<String, ImmutableList<Double>> monitoringData) {
        if (siXml == null) {
            return SystemInfo.NO_SYSTEM_INFO;
        }

        // Built before any XML is read because readGpus and getCpuMaxCoreClock both take their
        // monitoring peaks from this object.
        ClockData clockData = getClocksFromMonitoringData(monitoringData);

        DocumentSearcher searcher = new DocumentSearcher(siXml);

        SystemInfo systemInfo = new SystemInfo();

        systemInfo.setVersion(new Version(searcher.xpath("/System_Info/Version/text()")));
        systemInfo.setGuid(searcher.xpath("/System_Info/Guid/text()"));
        systemInfo.setComputerName(searcher.xpath("/System_Info/Computer_Name/text()"));

        // Presence of this node switches the whole parse: in that branch only version, guid,
        // computer name and the ArmSystemInfo are set, and OS, GPU, CPU, storage and sync fields
        // keep whatever SystemInfo starts with.
        Node miniSiNode = searcher.node("/System_Info/Mini_System_Info");
        if (miniSiNode != null) {
            ArmSystemInfo armSystemInfo = new ArmSystemInfo(
                    searcher.xpath(miniSiNode, "Operating_System/text()"),
                    searcher.xpath(miniSiNode, "CPU_Vendor/text()"),
                    searcher.xpath(miniSiNode, "CPU_Name/text()"),
                    searcher.xpath(miniSiNode, "GPU_Name/text()"),
                    searcher.xpath(miniSiNode, "Memory/text()"));
            systemInfo.setArmSystemInfo(armSystemInfo);
        } else {
            Node osNode = searcher.node("/System_Info/Operating_System_Info");
            if (osNode != null) {
                // cloneNode(true) makes a deep copy, so the relative lookups below run against a
                // detached copy of the subtree rather than the document tree itself.
                osNode = osNode.cloneNode(true);

                String windowsEnvironment = searcher.xpath(osNode, "Windows_Environment/text()");
                // Null text gives UNKNOWN; any text containing "64" gives BIT64 (for example
                // "x64"); any other text, empty included, gives BIT32.
                Version.Bitness bitness = windowsEnvironment == null ?  Version.Bitness.UNKNOWN :
                        windowsEnvironment.contains("64") ? Version.Bitness.BIT64 : Version.Bitness.BIT32;

                OperatingSystem os = new OperatingSystem(
                        searcher.xpath(osNode, "Name/text()"),
                        new Version(searcher.xpath(osNode, "Version/text()")),
                        bitness);

                systemInfo.setOs(os);
            }

            // GPU nodes are numbered from 0 in document order, and that number is the key into
            // ClockData, so it has to line up with the index getGpuNumFromKey extracts from
            // monitoring keys.
            int gpuNum = 0;
            for (Node gpuNode : searcher.nodes("/System_Info/GPUZ_Info/GPUs/GPU")) {
                readGpus(gpuNode.cloneNode(true), searcher, systemInfo, clockData, gpuNum++);
            }

            // Both clocks are derived once from the whole document and passed unchanged to every
            // Processor node, so all processors receive the same values.
            int cpuCoreClock = getCpuCoreClock(searcher);
            int cpuMaxCoreClock = getCpuMaxCoreClock(searcher, clockData);

            for (Node cpuNode : searcher.nodes("/System_Info/CPUID_Info/Processors/Processor")) {
                readCpus(cpuNode.cloneNode(true), searcher, systemInfo, cpuCoreClock, cpuMaxCoreClock);
            }

            Node cpuIdNode = searcher.node("/System_Info/CPUID_Info");
            Node motherboardNode = searcher.node("/System_Info/CPUID_Info/Motherboard");
            // Both nodes are required: motherboard and slot fields come from Motherboard, while
            // memory timings and SPD data come from its CPUID_Info parent.
            if (cpuIdNode != null && motherboardNode != null) {
                systemInfo.setMotherboard(readMotherboard(searcher, cpuIdNode.cloneNode(true), motherboardNode.cloneNode(true)));
            }

            for (Node battery : searcher.nodes("/System_Info/WMI_Info/Batteries/Battery")) {
                readBattery(battery.cloneNode(true), searcher, systemInfo);
            }

            Node timeNode = searcher.node("/System_Info/CPUID_Info/Time");
            Node clockNode = searcher.node("/System_Info/CPUID_Info/Time/QPF_Frequency");
            if (timeNode != null && clockNode != null){
                // The text must parse as a long or a NumberFormatException escapes getSystemInfo;
                // a value above 14300000 sets the flag (24000000 gives true, 10000000 gives
                // false), and a missing Time or QPF_Frequency node leaves it false.
                Long qpfFrequency = Long.parseLong(searcher.xpath("/System_Info/CPUID_Info/Time/QPF_Frequency/text()").trim());
                boolean isHpetEnabled = qpfFrequency > 14300000L;
                systemInfo.setHpet(isHpetEnabled);
            } else {
                systemInfo.setHpet(false);
            }

            detectNvidiaGsync(searcher, systemInfo);
            detectAmdFreesync(searcher, systemInfo);

            // The vsync mode starts as disabled and the two detectors below may overwrite it; the
            // second runs last, so when both recognise their setting its result wins.
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_DISABLED);

            detectNvidiaVsync(searcher, systemInfo);
            detectAmdVsync(searcher, systemInfo);

            // Unlike the other subtrees this node is passed without cloning.
            Node storageNode = searcher.node("/System_Info/Storage_Devices");
            if (storageNode != null) {
                systemInfo.setStorage(readStorage(searcher, storageNode));
            }

            // last() picks the final Battery entry under Power_Supply_Info, a different list from
            // the WMI batteries handled by readBattery.
            systemInfo.setBattery(searcher.xpath("/System_Info/Power_Supply_Info/Batteries/Battery[last()]/Name/text()"));

            systemInfo.setPowerScheme(searcher.xpath("/System_Info/Power_Scheme/Name/text()"));

        }

        return systemInfo;
    }

    /**
     * Builds one StorageDevice per Storage_Device child in document order, skipping any whose Name
     * is exactly "unknown"; a missing capacity element leaves the size at 0.
     */
    private ImmutableList<StorageDevice> readStorage(DocumentSearcher searcher, Node storageNode) {
        ImmutableList.Builder<StorageDevice> storageDeviceBuilder = ImmutableList.builder();
        searcher.nodes(storageNode, "Storage_Device").forEach(device -> {
            String driveName = searcher.xpath(device, "Name/text()");
            if ("unknown".equals(driveName)) {
                return;
            }
            String model = searcher.xpath(device, "Model/text()");
            String driveType = searcher.xpath(device, "Drive_Type/text()");

            Element capacityNode = (Element) searcher.node(device, "Capacity/DoubleValue");
            double capacityBytes = 0;
            if (capacityNode != null) {
                capacityBytes = XmlUtil.parseLegacyDoubleValuElem(capacityNode);
            }

            // Bytes become binary megabytes by dividing by 1024 twice, so 1073741824 bytes gives
            // 1024.0.
            double capacityMb = ((capacityBytes / 1024) / 1024);

            String writeCache = searcher.xpath(device, "Write_cache_enabled/text()");
            boolean writeCacheBuffer = "1".equals(searcher.xpath(device, "Cache_is_power_protected/text()"));
            // This flag is the inverse of Cache_is_power_protected: "1" gives "false", and any
            // other value or a missing element gives "true".
            String writeCacheBufferFlush = writeCacheBuffer ? "false" : "true";

            storageDeviceBuilder.add(new StorageDevice(driveName, model, capacityMb, writeCache, writeCacheBufferFlush, driveType));
        });

        return storageDeviceBuilder.build();
    }

    /**
     * Reads BIOS, board, system, chassis and bridge strings from the Motherboard node, then builds
     * Memory from CPUID_Info timings and per-slot Memory_Device entries joined to their SPD
     * modules.
     */
    private Motherboard readMotherboard(DocumentSearcher searcher, Node cpuIdNode, Node motherboardNode) {
        Motherboard mobo = new Motherboard();

        /* BIOS */
        mobo.setBiosVendor(searcher.xpath(motherboardNode, "BIOS_Vendor/text()"));
        mobo.setBiosVersion(searcher.xpath(motherboardNode, "BIOS_Version/text()"));
        mobo.setBiosDate(searcher.xpath(motherboardNode, "BIOS_Date/text()"));

        /* Mainboard */
        mobo.setMainboardVendor(searcher.xpath(motherboardNode, "Mainboard_Vendor/text()"));
        mobo.setMainboardModel(searcher.xpath(motherboardNode, "Mainboard_Model/text()"));
        // The display name joins vendor and model with one space; String.format renders a null
        // part as the text "null".
        mobo.setName(String.format("%s %s", mobo.getMainboardVendor(), mobo.getMainboardModel()));

        mobo.setSystemManufacturer(searcher.xpath(motherboardNode, "System_Manufacturer/text()"));
        mobo.setSystemProductName(searcher.xpath(motherboardNode, "System_Product_Name/text()"));
        mobo.setSystemVersion(searcher.xpath(motherboardNode, "System_Version/text()"));
        mobo.setSystemSerialNumber(searcher.xpath(motherboardNode, "System_Serial_Number/text()"));
        mobo.setSystemUuid(searcher.xpath(motherboardNode, "System_UUID/text()"));

        mobo.setChassisManufacturer(searcher.xpath(motherboardNode, "Chassis_Manufacturer/text()"));
        mobo.setChassisType(searcher.xpath(motherboardNode, "Chassis_Type/text()"));
        mobo.setChassisSerialNumber(searcher.xpath(motherboardNode, "Chassis_Serial_Number/text()"));

        /* North Bridge */
        mobo.setNorthBridgeModel(searcher.xpath(motherboardNode, "North_Bridge_Model/text()"));
        mobo.setNorthBridgeVendor(searcher.xpath(motherboardNode, "North_Bridge_Vendor/text()"));
        mobo.setNorthBridgeRevision(searcher.xpath(motherboardNode, "North_Bridge_Revision/text()"));
        mobo.setNorthBridgeName(String.format("%s %s", mobo.getNorthBridgeVendor(), mobo.getNorthBridgeModel()));

        /* South Bridge */
        mobo.setSouthBridgeModel(searcher.xpath(motherboardNode, "South_Bridge_Model/text()"));
        mobo.setSouthBridgeVendor(searcher.xpath(motherboardNode, "South_Bridge_Vendor/text()"));
        mobo.setSouthBridgeRevision(searcher.xpath(motherboardNode, "South_Bridge_Revision/text()"));
        mobo.setSouthBridgeName(String.format("%s %s", mobo.getSouthBridgeVendor(), mobo.getSouthBridgeModel()));

        /* Memory */
        Memory mem = new Memory();
        // A missing Memory_Type becomes 0 through safeInt before the constant lookup in
        // MemoryType.
        mem.setType(MemoryType.getByCpuZConstant(safeInt(searcher.xpath(cpuIdNode, "Memory/Memory_Type/text()"))));
        mem.setSlotCount(safeInt(searcher.xpath(motherboardNode, "Memory_Slot_Count/text()")));
        mem.setSlotsInUse(safeInt(searcher.xpath(motherboardNode, "Used_Memory_Slot_Count/text()")));
        mem.setSlotMap(safeInt(searcher.xpath(cpuIdNode, "Memory_Slot_Map/text()")));
        mem.setModuleMaxSize(safeInt(searcher.xpath(cpuIdNode, "Max_Memory_Module_Size/text()")));
        // The memory clock may be fractional; "1599.7" is truncated to 1599 by safeIntOrFloat.
        mem.setClockFrequencyMhz(safeIntOrFloat(searcher.xpath(cpuIdNode, "Memory/Clock_Frequency/text()")));
        mem.setCasLatency(safeFloat(searcher.xpath(cpuIdNode, "Memory/CAS_Latency/text()")));
        mem.setRasToCasDelay(safeInt(searcher.xpath(cpuIdNode, "Memory/RAS_To_CAS_Delay/text()")));
        mem.setRasPrecharge(safeInt(searcher.xpath(cpuIdNode, "Memory/RAS_Precharge/text()")));
        mem.setTras(safeInt(searcher.xpath(cpuIdNode, "Memory/TRAS/text()")));
        mem.setTrc(safeInt(searcher.xpath(cpuIdNode, "Memory/TRC/text()")));
        mem.setCommandRate(safeInt(searcher.xpath(cpuIdNode, "Memory/Command_Rate/text()")));

        searcher.nodes(motherboardNode, "Memory_Devices/Memory_Device").stream()
                .forEachOrdered((memoryDeviceNode) -> {
                    int index = safeInt(searcher.xpath(memoryDeviceNode, "Index/text()"));
                    // Index is zero-based but XPath positions start at 1, so Index 2 selects
                    // SPD_Module[3].
                    Node spdModule = searcher.node(cpuIdNode, "SPD_Info/SPD_Modules/SPD_Module[" + (index + 1) + "]");

                    MemoryDevice memoryDevice = new MemoryDevice(safeInt(searcher.xpath(memoryDeviceNode, "Size/text()")),
                            searcher.xpath(spdModule, "Manufacturer/text()"),
                            safeInt(searcher.xpath(spdModule, "Max_Frequency/text()")),
                            searcher.xpath(spdModule, "Marketing_Frequency/text()"),
                            safeInt(searcher.xpath(spdModule, "Max_Transfer_Rate/text()")),
                            MemoryType.getByCpuZConstant(safeInt(searcher.xpath(spdModule, "Module_Type/text()"))),
                            searcher.xpath(spdModule, "Module_Specification/text()"));

                    // Devices with size 0, including those whose Size is missing, are not added
                    // and so do not count toward the total.
                    if(memoryDevice.getSizeMb() > 0) {
                        mem.addMemoryDevice(memoryDevice);
                    }
                });

        // The total is the sum of the kept devices, for example 8192 + 8192 = 16384, and 0 when
        // none were kept.
        mem.setTotalSizeMb(mem.getMemoryDevices().stream().collect(Collectors.summingInt(MemoryDevice::getSizeMb)));

        mobo.setMemory(mem);

        return mobo;
    }

    /**
     * Builds one CentralProcessingUnit from a Processor node and adds it to systemInfo. The stock
     * frequency is read first so the cores can use it, and only afterwards is it replaced by the
     * whole-document clock or by the fastest core.
     */
    private void readCpus(
            Node cpuNode,
            DocumentSearcher searcher,
            SystemInfo systemInfo,
            int cpuCoreClock,
            int cpuCoreMaxClock) {
        CentralProcessingUnit cpu = new CentralProcessingUnit();

        cpu.setName(sanitizeCpuName(searcher.xpath(cpuNode, "Processor_Specification/text()")));
        cpu.setProcessorCodeName(searcher.xpath(cpuNode, "Processor_Code_Name/text()"));
        cpu.setProcessorPackage(searcher.xpath(cpuNode, "Processor_Package/text()"));
        cpu.setStockFrequencyMhz(safeInt(searcher.xpath(cpuNode, "Stock_Clock_Frequency/text()")));
        cpu.setMaxFrequencyMhz(cpuCoreMaxClock);
        cpu.setModelIdentifier(searcher.xpath(cpuNode, "Model_Identifier/text()"));
        cpu.setVoltageId(searcher.xpath(cpuNode, "Voltage_ID/text()"));
        // Manufacturing_Process is scaled by 1000 and truncated, so "0.5" gives 500; missing text
        // gives 0 and a negative result is clamped to 0.
        cpu.setManufacturingProcessNm(Math.max(0, (int) (1000.0f * safeFloat(searcher.xpath(cpuNode, "Manufacturing_Process/text()")))));
        cpu.setCoreCount(safeInt(searcher.xpath(cpuNode, "Core_Count/text()")));
        cpu.setThreadCount(safeInt(searcher.xpath(cpuNode, "Thread_Count/text()")));
        // Each capability flag is true only when the text parses to exactly 1; missing text gives
        // 0 and therefore false.
        cpu.setHyperThreadingCapable(safeInt(searcher.xpath(cpuNode, "Hyper_Threading_Supported/text()")) == 1);
        cpu.setHyperThreadingEnabled(safeInt(searcher.xpath(cpuNode, "Hyper_Threading_Enabled/text()")) == 1);
        cpu.setVirtualTechnologyCapable(safeInt(searcher.xpath(cpuNode, "Virtual_Technology_Supported/text()")) == 1);
        cpu.setVirtualTechnologyEnabled(safeInt(searcher.xpath(cpuNode, "Virtual_Technology_Enabled/text()")) == 1);

        // Every child element whose text is exactly "1" contributes the instruction set named by
        // that element's tag; children with any other text are ignored.
        searcher.nodes(cpuNode, "Processor_Instruction_Sets/*").stream()
                .forEach(instructionSetNode -> {
                    if ("1".equals(instructionSetNode.getTextContent())) {
                        cpu.addInstructionSet(InstructionSet.getBySetConstantName(instructionSetNode.getNodeName()));
                    }
                });

        searcher.nodes(cpuNode, "Caches/Cache").stream()
                .forEach(cacheNode -> {
                    Cache cache = new Cache(safeInt(searcher.xpath(cacheNode, "Level")),
                            CacheType.getBySystemInfoConstant(safeInt(searcher.xpath(cacheNode, "Type"))),
                            safeInt(searcher.xpath(cacheNode, "Count")),
                            safeInt(searcher.xpath(cacheNode, "Size")),
                            safeInt(searcher.xpath(cacheNode, "Associativity")),
                            safeInt(searcher.xpath(cacheNode, "Line_Size")));

                    cpu.addCache(cache);
                });

        searcher.nodes(cpuNode, "Cores/Core").stream()
                .forEach(coreNode -> {
                    // Each core's ClockFrequency pairs its current clock with the stock frequency
                    // as read from Stock_Clock_Frequency, because the override below happens only
                    // after the cores are built.
                    CpuCore core = new CpuCore(safeInt(searcher.xpath(coreNode, "Thread_Count/text()")),
                            new ClockFrequency(safeFloat(searcher.xpath(coreNode, "Core_Clock_Frequency/text()")), cpu.getStockFrequencyMhz()),
                            safeFloat(searcher.xpath(coreNode, "Thread_Count/text()")));

                    cpu.addCore(core);
                });

        // A positive whole-document clock replaces the per-processor stock value; the cores keep
        // the value they were built with.
        if (cpuCoreClock > 0) {
            cpu.setStockFrequencyMhz(cpuCoreClock);
        }

        // When the stock value is still -1, the highest current core frequency is used, truncated
        // to an int, or 0 when there are no cores.
        if (cpu.getStockFrequencyMhz() == -1) {
            Double maxCoreFreq = 0.0;
            for (CpuCore cpuCore : cpu.getCores()) {
                maxCoreFreq = (cpuCore.getFrequency().getCurrentMhz() > maxCoreFreq) ? cpuCore.getFrequency().getCurrentMhz() : maxCoreFreq;
            }
            cpu.setStockFrequencyMhz(maxCoreFreq.intValue());
        }

        systemInfo.addCpu(cpu);
    }

    /**
     * Removes the (TM)/(R) markers and the exact text "CPU", then keeps the part before the first
     * "@", else before the first ",", else the whole string, trimmed; "Model(TM) X100 CPU @
     * 3.20GHz" becomes "Model X100", and "Name X 8-Core, 3.6 GHz" becomes "Name X 8-Core".
     */
    private String sanitizeCpuName(String cpuName) {
        String cleanedName = cpuName.replace("(TM)", "")
                .replace("(tm)", "")
                .replace("(R)", "")
                .replace("(r)", "")
                .replace("CPU", "");

        Pattern patternIntel = Pattern.compile(".+?(?=@)");
        Pattern patternAmd = Pattern.compile(".+?(?=,)");

        Matcher matcher = patternIntel.matcher(cleanedName);
        if (matcher.find()) {
            return matcher.group(0).trim();
        }

        matcher = patternAmd.matcher(cleanedName);
        if (matcher.find()) {
            return matcher.group(0).trim();
        }

        return cleanedName.trim();
    }

    /**
     * Collects the WMI and static battery fields as raw strings and adds one Battery to
     * systemInfo; only chemistry and wear are converted here.
     */
    private void readBattery(Node battery, DocumentSearcher searcher, SystemInfo systemInfo) {
        String caption = searcher.xpath(battery, "Win32Battery/Caption/text()");
        String chemistry = "";

        try {
            // Chemistry codes are one-based while the name lookup is zero-based, so code 2 reads
            // index 1; missing or non-numeric text, or any failing lookup, leaves chemistry as the
            // empty string.
            int chemistryValue = Integer.parseInt(searcher.xpath(battery, "Win32Battery/Chemistry/text()"));
            chemistry = BatteryType.getUiNameFromIndex(chemistryValue - 1);
        } catch (Exception e) {}

        String fullChargedCapacity = searcher.xpath(battery, "BatteryFullChargedCapacity/FullChargedCapacity/text()");

        String designedCapacity = searcher.xpath(battery, "BatteryStaticData/DesignedCapacity/text()");
        String deviceName = searcher.xpath(battery, "BatteryStaticData/DeviceName/text()");
        String manufactureName = searcher.xpath(battery, "BatteryStaticData/ManufactureName/text()");
        String uniqueId = searcher.xpath(battery, "BatteryStaticData/UniqueID/text()");

        String remainingCapacity = searcher.xpath(battery, "BatteryStatus/RemainingCapacity/text()");
        String voltage = searcher.xpath(battery, "BatteryStatus/Voltage/text()");
        String cycleCount = searcher.xpath(battery,"BatteryCycleCount/CycleCount/text()");

        String wear = getBatteryWearFromDevices(deviceName, searcher);

        systemInfo.addBattery(new Battery(
                caption,
                fullChargedCapacity,
                chemistry,
                designedCapacity,
                deviceName,
                manufactureName,
                uniqueId,
                remainingCapacity,
                voltage,
                cycleCount,
                wear));
    }

    /**
     * Scans every device whose Class is "Battery" and whose Name equals deviceName for a "Wear
     * Level" sensor and returns its value rounded to a whole number, so "12.6" gives "13". If
     * several sensors parse, the last one wins; if none do, the result is "".
     */
    private String getBatteryWearFromDevices(String deviceName, DocumentSearcher searcher) {
        String wear = "";
        for (Node deviceNode : searcher.nodes("/System_Info/CPUID_Info/Devices/Device")) {
            String name = searcher.xpath(deviceNode, "Name");
            String clazz = searcher.xpath(deviceNode, "Class");

            if (clazz != null && clazz.equals("Battery") &&
                    name != null && name.equals(deviceName)) {
                for (Node sensorNode : searcher.nodes(deviceNode, "Level/Sensor")) {
                    String sensorName = searcher.xpath(sensorNode, "Name");
                    String sensorValue = searcher.xpath(sensorNode, "Value");

                    if (sensorName != null && sensorName.equals("Wear Level") && sensorValue != null) {
                        try {
                            double value = Double.parseDouble(sensorValue);
                            wear = "" + Math.round(value);
                        } catch (Exception e) {}
                    }
                }
            }
        }

        return wear;
    }

    /**
     * Builds one GraphicsProcessingUnit from a GPU node, merging XML clocks with monitoring peaks
     * for index gpuNum, and attaches feature level and displays from the DXGI adapters whose
     * Description matches the card name.
     */
    private void readGpus(Node gpu, DocumentSearcher searcher, SystemInfo systemInfo, ClockData clockData, int gpuNum) {
        int coreClock = getGpuCoreClock(clockData, gpuNum);
        int memoryClock = getGpuMemoryClock(clockData, gpuNum);

        String pciDeviceId = searcher.xpath(gpu, "DEVICE_ID/text()");
        String pciSubsystemId = searcher.xpath(gpu, "SUBSYS_ID/text()");
        String pciVendorId = searcher.xpath(gpu, "VENDOR_ID/text()");
        String pciVendorName = searcher.xpath(gpu, "VENDOR_NAME/text()");
        String pciSubvendorId = searcher.xpath(gpu, "SUBVENDOR_ID/text()");
        String pciSubvendorName = searcher.xpath(gpu, "SUBVENDOR_NAME/text()");
        String revision = searcher.xpath(gpu, "REVISION/text()");

        // All PCI identifiers are parsed as hexadecimal, so "1A2B" becomes 6699; a missing field
        // becomes 0.
        PciDeviceId pciId = new PciDeviceId(
                safeInt(pciDeviceId, 16),
                safeInt(pciVendorId, 16),
                safeInt(pciSubsystemId, 16),
                safeInt(pciSubvendorId, 16),
                safeInt(revision, 16),
                pciVendorName,
                pciSubvendorName);

        String gpuName = searcher.xpath(gpu, "CARD_NAME/text()");
        String gpuCodeName = searcher.xpath(gpu, "GPU_NAME/text()");
        String manufacturingProcess = searcher.xpath(gpu, "PROCESS_SIZE/text()");

        // Need to take the fields under clock into account AND the fields from monitoring data
        String clockSpeed = searcher.xpath(gpu, "CLOCK_GPU/text()");
        String clockSpeedDefault = searcher.xpath(gpu, "CLOCK_GPU_DEFAULT/text()");
        String clockMemorySpeed = searcher.xpath(gpu, "CLOCK_MEM/text()");
        String clockMemorySpeedDefault = searcher.xpath(gpu, "CLOCK_MEM_DEFAULT/text()");
        // Shader clock can only be found in XML
        String clockShaderSpeed = searcher.xpath(gpu, "CLOCK_SHADER/text()");
        String clockShaderSpeedDefault = searcher.xpath(gpu, "CLOCK_SHADER_DEFAULT/text()");
        String clockBoostSpeed = searcher.xpath(gpu, "CLOCK_GPU_BOOST/text()");
        String clockBoostSpeedDefault = searcher.xpath(gpu, "CLOCK_GPU_BOOST_DEFAULT/text()");

        // GPU and memory clock take the max of frequencies from the results and from monitoring data.
        // Shader and boost clock take frequencies from the results only.
        GpuClockFrequency gpuClockFrequency = new GpuClockFrequency(
                new ClockFrequency(
                        Math.max(coreClock, Math.max(safeLong(clockSpeed), safeLong(clockSpeedDefault))),
                        safeLong(clockSpeedDefault)),
                new ClockFrequency(
                        Math.max(memoryClock, Math.max(safeLong(clockMemorySpeed), safeLong(clockMemorySpeedDefault))),
                        safeLong(clockMemorySpeedDefault)),
                new ClockFrequency(
                        safeLong(clockShaderSpeed),
                        safeLong(clockShaderSpeedDefault)),
                new ClockFrequency(
                        Math.max(safeLong(clockBoostSpeed), safeLong(clockBoostSpeedDefault)),
                        safeLong(clockBoostSpeedDefault))
        );

        String dedicatedVideoMemory = searcher.xpath(gpu, "MEM_SIZE/text()");
        String videoMemoryType = searcher.xpath(gpu, "MEM_TYPE/text()");
        // This path is looked up without the GPU node as context, so it does not vary from one GPU
        // to the next.
        String availableVideoMemory = searcher.xpath("System_Info/Available_Video_Memory/text()");

        GpuMemory memory = new GpuMemory(
                safeInt(dedicatedVideoMemory),
                videoMemoryType,
                safeInt(availableVideoMemory));

        String driverName = searcher.xpath(gpu, "DRIVER_NAME/text()");
        String driverVersion = searcher.xpath(gpu, "DRIVER_VER/text()");
        LocalDate driverDate = safeDate(searcher.xpath(gpu, "DRIVER_DATE/text()"));
        // The flag is true only when DRIVER_WHQL is exactly "1".
        boolean driverAccepted = "1".equals(searcher.xpath(gpu, "DRIVER_WHQL/text()"));

        DriverInfo driverInfo = new DriverInfo(
                driverName,
                driverVersion,
                driverDate,
                driverAccepted);

        // Adapters are matched by exact equality between Description and the untrimmed CARD_NAME;
        // when none match, the feature level stays UNKNOWN and the display list is empty.
        String dxCriteria = String.format("[Description/text()='%s']", gpuName);

        ImmutableList.Builder<DisplayDevice> displays = ImmutableList.builder();

        // A mutable holder is used because the lambda below may only capture effectively final
        // locals; when several adapters match, the last one's level remains.
        GpuFeatureLevel featureLevel = new GpuFeatureLevel(D3dFeatureLevel.D3D_FEATURE_LEVEL_UNKNOWN);

        searcher.nodes("/System_Info/DirectX_Info/DXGI/Adapter" + dxCriteria)
                .forEach(dxgi -> {
                    int dxConstant = safeInt(searcher.xpath(dxgi, "Feature_Level/text()"));
                    featureLevel.setDxFeatureLevel(D3dFeatureLevel.getByDxConstant(dxConstant));

                    searcher.nodes(dxgi, "Output")
                            .forEach(output -> {
                                // Use physical size and scaling when all are given, otherwise parse
                                // the position from DesktopCoordinates.
                                String width = searcher.xpath(output, "PhysicalWidth/text()");
                                String height = searcher.xpath(output, "PhysicalHeight/text()");
                                String scaling = searcher.xpath(output, "ScalePercentage/text()");
                                DisplayPosition position;
                                if (width.isEmpty() || height.isEmpty() || scaling.isEmpty()) {
                                    position = DisplayPosition.fromRectangleString(searcher.xpath(output, "DesktopCoordinates/text()"));
                                } else {
                                    position = DisplayPosition.fromSizeAndScaling(width, height, scaling);
                                }

                                boolean attachedToDesktop = "1".equals(searcher.xpath(output, "AttachedToDesktop/text()"));
                                String deviceName = searcher.xpath(output, "DeviceName/text()");
                                DisplayRotation rotation = DisplayRotation.getByDxgiConstant(safeInt(searcher.xpath(output, "Rotation/text()")));
                                ImmutableSet.Builder<DisplayResolution> displayModes = ImmutableSet.builder();

                                searcher.nodes(output, "Mode").stream()
                                        .forEachOrdered(modeNode -> {
                                            // Each Mode text is "width,height", so "1920,1080"
                                            // gives 1920 x 1080; the set drops repeated
                                            // resolutions while keeping first-seen order, and
                                            // malformed text throws.
                                            String[] parts = modeNode.getTextContent().split(",");
                                            displayModes.add(new DisplayResolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
                                        });

                                // Outputs from every matching adapter accumulate into one display
                                // list for this GPU.
                                displays.add(new DisplayDevice(
                                        deviceName,
                                        position,
                                        rotation,
                                        attachedToDesktop,
                                        ImmutableList.copyOf(displayModes.build())));
                            });
                });

        systemInfo.addGpu(new GraphicsProcessingUnit(
                gpuName.trim(),
                gpuCodeName,
                manufacturingProcess,
                pciId,
                gpuClockFrequency,
                memory,
                driverInfo,
                featureLevel,
                displays.build()));
    }

    /**
     * FreeSync is marked enabled only when the matched value equals that exact string; any other
     * value, or no value at all, marks it disabled.
     */
    private void detectAmdFreesync(DocumentSearcher searcher,SystemInfo systemInfo) {
        String freesyncControl = searcher.xpath("/System_Info/SetupApi_Info/Devices/Device//Value/Name[text()=\"FreeSyncControl\"]/../Value/text()");

        if ("0100000007000000".equals(freesyncControl)) {
            systemInfo.setFreesyncMode(SystemInfo.SyncMode.FREESYNC_ENABLED);
        } else {
            systemInfo.setFreesyncMode(SystemInfo.SyncMode.FREESYNC_DISABLED);
        }
    }

    /**
     * Each of the four exact codes selects one vsync mode; any other value, or none, leaves the
     * mode that was set before this call.
     */
    private void detectAmdVsync(DocumentSearcher searcher,SystemInfo systemInfo) {
        String vsyncControl = searcher.xpath("/System_Info/SetupApi_Info/Devices/Device//Value/Name[text()=\"VSyncControl\"]/../Value/text()");

        if ("3300".equals(vsyncControl)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_ENABLED);
        } else if ("3200".equals(vsyncControl)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_ENABLED_UNLESS_SPECIFIED);
        } else if ("3000".equals(vsyncControl)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_DISABLED);
        } else if ("3100".equals(vsyncControl)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_DISABLED_UNLESS_SPECIFIED);
        }
    }

    /**
     * The G-Sync mode starts as disabled and changes only when the first setting reads "0" and the
     * second reads "0x2" or "0x1".
     */
    public void detectNvidiaGsync(DocumentSearcher searcher, SystemInfo systemInfo) {
        String gsyncEnabled = searcher.xpath("/System_Info/NVAPI_Info/Settings/Setting/ID[text()=\"0x10a879cf\"]/../Value/text()");
        String gsyncMode = searcher.xpath("/System_Info/NVAPI_Info/Settings/Setting/ID[text()=\"0x1194f158\"]/../Value/text()");

        systemInfo.setGsyncMode(SystemInfo.SyncMode.GSYNC_DISABLED);

        if ("0".equals(gsyncEnabled)) {
            if ("0x2".equals(gsyncMode)) {
                systemInfo.setGsyncMode(SystemInfo.SyncMode.GSYNC_WINDOWED_AND_FULLSCREEN);
            } else if ("0x1".equals(gsyncMode)) {
                systemInfo.setGsyncMode(SystemInfo.SyncMode.GSYNC_FULLSCREEN);
            }
        }
    }

    /**
     * The first setting's value picks the base mode. For the enabled value, exactly one of the
     * adaptive and smooth flags refines it, and when both or neither are set it stays
     * VSYNC_ENABLED. An unrecognised value leaves the mode as it was.
     */
    public void detectNvidiaVsync(DocumentSearcher searcher, SystemInfo systemInfo) {
        String vsyncEnabled = searcher.xpath("/System_Info/NVAPI_Info/Settings/Setting/ID[text()=\"0xa879cf\"]/../Value/text()");
        String vsyncMode = searcher.xpath("/System_Info/NVAPI_Info/Settings/Setting/ID[text()=\"0x5a375c\"]/../Value/text()");
        String vsyncSmooth = searcher.xpath("/System_Info/NVAPI_Info/Settings/Setting/ID[text()=\"0x101ae763\"]/../Value/text()");

        boolean smooth = "0x1".equals(vsyncSmooth);
        boolean adaptive= "0x99941284".equals(vsyncMode);

        if ("0x47814940".equals(vsyncEnabled)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_ENABLED);

            if (adaptive && !smooth) {
                systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_ADAPTIVE);
            } else if (smooth && !adaptive) {
                systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_SMOOTH);
            }
        } else if ("0x32610244".equals(vsyncEnabled)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_HALF_RATE);
        } else if ("0x8416747".equals(vsyncEnabled)) {
            systemInfo.setVsyncMode(SystemInfo.SyncMode.VSYNC_DISABLED);
        }
    }

    /**
     * This method uses {@link LocalDate#parse} and therefore needs an ISO date string such as "2019-10-18". For a
     * null or empty string {@code null} will be returned.
     */
    public LocalDate safeDate(String date) {
        // Unlike the numeric helpers this does not trim, so text with surrounding spaces reaches
        // LocalDate.parse and throws DateTimeParseException.
        if (StringUtils.isEmptyOrNull(date)) {
            return null;
        }

        return LocalDate.parse(date);
    }

    public int safeInt(String number) {
        return safeInt(number, 10);
    }

    /**
     * Null, empty or all-whitespace text gives 0; otherwise Integer.parseInt runs with the given
     * radix and throws NumberFormatException on text like "12.5" ("ff" with radix 16 gives 255).
     */
    public int safeInt(String number, int radix) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0;
        }
        return Integer.parseInt(number, radix);
    }

    public int safeIntOrFloat(String number) {
        return safeIntOrFloat(number, 10);
    }

    /**
     * The presence of a "." picks the float path and truncates toward zero, so "1599.7" gives
     * 1599, and the radix is then ignored; text without a dot is parsed as an int in the given
     * radix.
     */
    public int safeIntOrFloat(String number, int radix) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0;
        }
        if (number.contains(".")) {
            return (int) safeFloat(number);
        } else {
            return Integer.parseInt(number, radix);
        }
    }

    public long safeLong(String number) {
        return safeLong(number, 10);
    }

    /**
     * Same rules as safeInt but over the long range, so values above Integer.MAX_VALUE parse
     * instead of throwing.
     */
    public long safeLong(String number, int radix) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0L;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0L;
        }
        return Long.parseLong(number, radix);
    }

    /**
     * Null or blank text gives 0; otherwise any form Float.parseFloat accepts is allowed, so "1e3"
     * gives 1000.0, and malformed text throws.
     */
    public float safeFloat(String number) {
        if (StringUtils.isEmptyOrNull(number)) {
            return 0;
        }
        number = number.trim();
        if (number.length() == 0) {
            return 0.0f;
        }
        return Float.parseFloat(number);
    }

    /**
     * Sorts monitoring series by key substring into GPU core, GPU memory and CPU clock groups,
     * then reduces each series to its peak. GPU series are keyed by the index in the key, so a
     * later series with the same index replaces an earlier one. CPU series are kept as a list, one
     * peak each. Peaks start from 0.0, so an empty series yields 0.
     */
    private ClockData getClocksFromMonitoringData(ImmutableMap<String, ImmutableList<Double>> monitoringData) {
        // A peak exactly equal to this value is stored as 0 for GPU core and memory clocks; any
        // other peak is rounded to the nearest integer.
        final double NO_GPUZ_DATA_CORE_VALUE = 12750.0;

        ClockData clockData = new ClockData();

        Map<Integer, ImmutableList<Double>> gpuCoreClockSeries = new LinkedHashMap<>();
        Map<Integer, ImmutableList<Double>> gpuMemoryClockSeries = new LinkedHashMap<>();
        List<ImmutableList<Double>> cpuClockSeries = new ArrayList<>();

        if (monitoringData != null) {
            for (Map.Entry<String, ImmutableList<Double>> entry : monitoringData.entrySet()) {
                if (entry.getKey().contains("GpuCoreClock")) {
                    gpuCoreClockSeries.put(getGpuNumFromKey(entry.getKey()), entry.getValue());
                } else if (entry.getKey().contains("GpuMemoryClock")) {
                    gpuMemoryClockSeries.put(getGpuNumFromKey(entry.getKey()), entry.getValue());
                } else if (entry.getKey().contains("ProcessorCoreClockFrequency")) {
                    cpuClockSeries.add(entry.getValue());
                }
            }
        }

        for (Map.Entry<Integer, ImmutableList<Double>> entry : gpuCoreClockSeries.entrySet()) {
            double maxValue = 0.0;
            for (int i = 0; i < entry.getValue().size(); i++) {
                maxValue = entry.getValue().get(i) > maxValue ? entry.getValue().get(i) : maxValue;
            }
            // Rounding is half-up, so a peak of 1799.6 stores 1800.
            clockData.addGpuCoreClock(entry.getKey(), maxValue == NO_GPUZ_DATA_CORE_VALUE ? 0 : (int) Math.round(maxValue));
        }

        for (Map.Entry<Integer, ImmutableList<Double>> entry : gpuMemoryClockSeries.entrySet()) {
            double maxValue = 0.0;
            for (int i = 0; i < entry.getValue().size(); i++) {
                maxValue = entry.getValue().get(i) > maxValue ? entry.getValue().get(i) : maxValue;
            }
            clockData.addGpuMemoryClock(entry.getKey(), maxValue == NO_GPUZ_DATA_CORE_VALUE ? 0 : (int) Math.round(maxValue));
        }

        for (ImmutableList<Double> values : cpuClockSeries) {
            double maxValue = 0.0;
            for (int i = 0; i < values.size(); i++) {
                maxValue = values.get(i) > maxValue ? values.get(i) : maxValue;
            }
            // CPU peaks are rounded the same way but are not checked against the GPU constant
            // above.
            clockData.addCpuClock((int) Math.round(maxValue));
        }

        return clockData;
    }

    /**
     * Takes the third "/"-separated segment of the key as the GPU index, so "a/b/1/GpuCoreClock"
     * gives 1; keys with fewer segments or a non-numeric segment map to GPU 0.
     */
    private int getGpuNumFromKey(String key) {
        int gpuNum = 0;

        try {
            gpuNum = Integer.parseInt(key.split("/")[2]);
        } catch (Exception e) {}

        return gpuNum;
    }

    /**
     * Returns the larger of the highest monitoring CPU peak and the highest integer Freq among
     * load-sample cores; a Freq that is missing or not a plain integer, such as "3600.5", is
     * skipped, and the result is 0 when neither source has data.
     */
    private int getCpuMaxCoreClock(DocumentSearcher searcher, ClockData clockData) {
        int maxClockFromMonitoringData = clockData.getCpuClocks().stream().max(Comparator.comparing(Integer::valueOf)).orElse(0);
        int maxClockFromSystemInfo = 0;

        for (Node node : searcher.nodes("/System_Info/CPUID_Info/Loads/Load/Processors/Processor/Cores/Core")) {
            String freqStr = searcher.xpath(node, "Freq/text()");
            try {
                int freq = Integer.parseInt(freqStr);
                if (freq > maxClockFromSystemInfo) {
                    maxClockFromSystemInfo = freq;
                }
            } catch (NumberFormatException e) {}
        }

        return Math.max(maxClockFromMonitoringData, maxClockFromSystemInfo);
    }

    /**
     * Tries three sources in order and stops at the first non-zero one: the Internal_Clock_Maximum
     * value, then the highest CPUID core clock, then the highest rounded Core_Clock_Frequency of
     * the processor cores.
     */
    private int getCpuCoreClock(DocumentSearcher searcher) {
        int cpuCoreClock = 0;
        int maxCoreSpeed = 0;

        Node cpuCoreClockNode = searcher.node("/System_Info/CPU_Info/Central_Processing_Units/Central_Processing_Unit/Internal_Clock_Maximum/DoubleValue");
        // A missing node leaves 0, which sends control to the fallback sources below.
        cpuCoreClock = cpuCoreClockNode != null ? XmlUtil.parseLegacyDoubleValuElemToInt((Element) cpuCoreClockNode, 6) : 0;

        if (cpuCoreClock == 0) {
            for (Node node : searcher.nodes("/System_Info/CPUID_Info/CPUID_Processors/CPUID_Processor/CPUID_Cores/CPUID_Core/Core_Clock_Frequency/DoubleValue")) {
                // Precision 0 with int truncation discards any fraction of the scaled core clock.
                int speed = toInt(node, 0);
                if (speed > maxCoreSpeed) {
                    maxCoreSpeed = speed;
                }
            }
            if (maxCoreSpeed == 0) {
                for (Node node : searcher.nodes("/System_Info/CPUID_Info/Processors/Processor/Cores/Core")) {
                    int speed = 0;
                    try {
                        String freqStr = searcher.xpath(node, "Core_Clock_Frequency/text()");
                        // Missing or unparsable text counts as 0, so one bad core does not stop
                        // the scan.
                        speed = (int) Math.round(Double.parseDouble(freqStr));
                    } catch (Exception e) {
                        speed = 0;
                    }
                    if (speed > maxCoreSpeed) {
                        maxCoreSpeed = speed;
                    }
                }
            }
            cpuCoreClock = maxCoreSpeed;
        }

        // The result is rounded to the nearest 100, so 3592 gives 3600, 3549 gives 3500 and 3550
        // gives 3600.
        return (int) (Math.round(cpuCoreClock / Math.pow(10, 2)) * Math.pow(10, 2));
    }

    private int getGpuCoreClock(ClockData clockData, int gpuNum) {
        return clockData.getGpuCoreClock(gpuNum);
    }

    private int getGpuMemoryClock(ClockData clockData, int gpuNum) {
        return clockData.getGpuMemoryClock(gpuNum);
    }

    private int toInt(Node doubleValueNode, int precision) {
        return (int) toDouble(doubleValueNode, precision);
    }

    /**
     * Reads the element text as a double and takes the base and exp attributes, where a missing or
     * non-integer attribute counts as 0, then passes all three with the precision to
     * XmlUtil.changePrecision. A null node or unparsable text returns 0.
     */
    private double toDouble(Node doubleValueNode, int precision) {
        try {
            if (doubleValueNode == null) {
                return 0;
            }
            double num = Double.parseDouble(doubleValueNode.getTextContent().trim());
            int base = 0;
            int exp = 0;
            Node baseNode = doubleValueNode.getAttributes().getNamedItem("base");
            Node expNode = doubleValueNode.getAttributes().getNamedItem("exp");

            try {
                base = Integer.parseInt(baseNode.getTextContent());
            } catch (Exception e) {
                base = 0;
            }

            try {
                exp = Integer.parseInt(expNode.getTextContent());
            } catch (Exception e) {
                exp = 0;
            }

            // Since 16^e equals 2^(4e), a base-16 exponent is rewritten as base 2; base 16 with
            // exp 2 becomes base 2 with exp 8, and both mean 256.
            if (base == 16) {
                exp = exp * 4;
                base = 2;
            }

            return XmlUtil.changePrecision(precision, num, base, exp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
