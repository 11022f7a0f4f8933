/*
 * Aggregates a machine's system information, including OS, motherboard, CPU, GPU, storage and
 * battery lists, sync modes, power scheme and identifiers, for JSON exchange. Lists are Guava
 * ImmutableLists that start empty. The add methods replace a list with a copy plus one element
 * rather than changing it in place. Once setArmSystemInfo supplies ARM data, getMotherboard,
 * getOs, getGpu and getCpu ignore their stored fields and build new objects from that data on each
 * call. NO_SYSTEM_INFO is a shared placeholder with zero versions and empty lists.
 */
package com.nornetec.izzy.results.systeminfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.util.ODataIgnore;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.stream.Collectors;

@SuppressWarnings({"unused", "SameParameterValue"})
public class SystemInfo {

    public enum SyncMode {
        NONE, GSYNC_FULLSCREEN, FREESYNC_ENABLED, GSYNC_DISABLED, FREESYNC_DISABLED,
        VSYNC_ENABLED, VSYNC_ADAPTIVE, VSYNC_SMOOTH, VSYNC_HALF_RATE, VSYNC_DISABLED,
        VSYNC_ENABLED_UNLESS_SPECIFIED, VSYNC_DISABLED_UNLESS_SPECIFIED,
        GSYNC_WINDOWED_AND_FULLSCREEN
    }

    // When non-null, this switches four getters to ARM-derived values; the stored os, motherboard,
    // gpu and cpu fields stay untouched, and their setters and add methods still write them.
    private ArmSystemInfo armSystemInfo;

    private OperatingSystem os;
    private Motherboard motherboard;
    // Starting empty lets the add methods copy the current list without a null check when an
    // instance comes from the no-argument constructor.
    private ImmutableList<GraphicsProcessingUnit> gpu = ImmutableList.of();
    private ImmutableList<StorageDevice> storage = ImmutableList.of();
    private ImmutableList<CentralProcessingUnit> cpu = ImmutableList.of();
    private ImmutableList<Battery> batteries = ImmutableList.of();

    private Version version;
    private String guid;
    private String computerName;

    // A Boolean rather than boolean, so "not reported" (null) is kept apart from false.
    private Boolean hpet;
    private String battery;
    private String powerScheme;
    private SyncMode gsyncMode;
    private SyncMode freesyncMode;
    private SyncMode vsyncMode;

    // The OS name "UNKNOWN" contains no "win", so its osVersion is UNKNOWN and its bitness label
    // is empty. Batteries stay empty, and computerName, power scheme and sync modes stay null.
    public static final SystemInfo NO_SYSTEM_INFO =
            new SystemInfo(
                    new OperatingSystem("UNKNOWN", new Version("0.0.0"), Version.Bitness.UNKNOWN),
                    new Motherboard(),
                    ImmutableList.of(),
                    ImmutableList.of(),
                    ImmutableList.of(),
                    new Version("0.0.0"),
                    "",
                    false,
                    ""
            );

    // Needed for jackson of ImmutableList
    public SystemInfo() {
    }

    // Called directly
    @SuppressWarnings("WeakerAccess")
    public SystemInfo(OperatingSystem os,
                      Motherboard motherboard,
                      ImmutableList<GraphicsProcessingUnit> gpu,
                      ImmutableList<StorageDevice> storage,
                      ImmutableList<CentralProcessingUnit> cpu,
                      Version version,
                      String guid,
                      Boolean hpet,
                      String battery) {
        // This constructor does not set batteries, powerScheme, the sync modes or computerName, so
        // batteries keep the empty default and the others stay null.
        this.os = os;
        this.motherboard = motherboard;
        this.gpu = gpu;
        this.storage = storage;
        this.cpu = cpu;
        this.version = version;
        this.guid = guid;
        this.hpet = hpet;
        this.battery = battery;
    }

    // JSON serialized field
    public Boolean getHpet() {
        return hpet;
    }


    // JSON deserialized field
    public void setHpet(Boolean hpet) {
        this.hpet = hpet;
    }

    // JSON serialized field
    public Motherboard getMotherboard() {
        // Each call on ARM builds a new Motherboard whose only content is memory, so edits to the
        // returned object are not kept.
        if (armSystemInfo != null) {
            // ARM case: build the memory info from the ARM data so that ARM and PC
            // share the same shape.

            Motherboard armMotherboard = new Motherboard();
            Memory armMemory = new Memory();
            int totalSize = 0;
            try {
                // The ARM memory text is read as whole megabytes: "4096" gives 4096, while "4 GB",
                // an empty string or null throws and leaves 0.
                totalSize = Integer.parseInt(armSystemInfo.getMemory());
            } catch (Exception e) {
                // swallow it
            }
            armMemory.setTotalSizeMb(totalSize);
            armMotherboard.setMemory(armMemory);
            return armMotherboard;
        } else {
            return motherboard;
        }
    }

    // True exactly when the getters below return ARM-derived objects.
    public boolean isArm() {
        return armSystemInfo != null;
    }

    // JSON deserialized field
    public void setMotherboard(Motherboard motherboard) {
        this.motherboard = motherboard;
    }

    // JSON serialized field
    public OperatingSystem getOs() {
        if (armSystemInfo != null) {
            // The one-argument constructor sets only the specification, so this OS has null
            // version, osVersion and bitness, and getOsFullVersion returns "".
            return new OperatingSystem(armSystemInfo.getOs());
        } else {
            return os;
        }
    }

    // JSON deserialized field
    public void setOs(OperatingSystem os) {
        this.os = os;
    }

    // JSON serialized field
    public ImmutableList<GraphicsProcessingUnit> getGpu() {
        if (armSystemInfo != null) {
            // On ARM the list always holds exactly one GPU, with only its name set.
            GraphicsProcessingUnit armGpu = new GraphicsProcessingUnit();
            armGpu.setName(armSystemInfo.getGpuName());
            return ImmutableList.of(armGpu);
        } else {
            return gpu;
        }
    }

    // JSON deserialized field
    public void setGpu(ImmutableList<GraphicsProcessingUnit> gpu) {
        this.gpu = gpu;
    }

    @ODataIgnore
    public ImmutableList<StorageDevice> getStorage() {
        return storage;
    }


    public void setStorage(ImmutableList<StorageDevice> storage) {
        this.storage = storage;
    }

    public ImmutableList<CentralProcessingUnit> getCpu() {
        if (armSystemInfo != null) {
            // As with the GPU, there is one CPU carrying only its name.
            CentralProcessingUnit armCpu = new CentralProcessingUnit();
            armCpu.setName(armSystemInfo.getCpuName());
            return ImmutableList.of(armCpu);
        } else {
            return cpu;
        }
    }

    public void setCpu(ImmutableList<CentralProcessingUnit> cpu) {
        this.cpu = cpu;
    }


    public void addGpu(GraphicsProcessingUnit graphicsProcessingUnit) {
        // Rebuilding copies the whole list on each add, so lists handed out earlier keep their old
        // contents. On ARM the addition is stored but hidden by getGpu.
        ImmutableList.Builder<GraphicsProcessingUnit> gpus = ImmutableList.builder();
        gpus.addAll(gpu);
        gpus.add(graphicsProcessingUnit);
        gpu = gpus.build();
    }

    public void addCpu(CentralProcessingUnit cpu) {
        ImmutableList.Builder<CentralProcessingUnit> cpus = ImmutableList.builder();
        cpus.addAll(this.cpu);
        cpus.add(cpu);
        this.cpu = cpus.build();
    }

    public void addBattery(Battery battery) {
        // Same copy-and-append pattern as addGpu, so a batteries list obtained earlier is not
        // changed.
        ImmutableList.Builder<Battery> newBatteries = ImmutableList.builder();
        newBatteries.addAll(batteries);
        newBatteries.add(battery);
        this.batteries = newBatteries.build();
    }

    // called directly
    public void setArmSystemInfo(ArmSystemInfo armSystemInfo) {
        this.armSystemInfo = armSystemInfo;
    }

    public ImmutableList<Battery> getBatteries() {
        return batteries;
    }

    // JSON serialized field
    public Version getVersion() {
        return version;
    }

    // JSON deserialized field
    public void setVersion(Version version) {
        this.version = version;
    }

    // JSON deserialized field
    public void setGuid(String guid) {
        this.guid = guid;
    }

    // JSON serialized field
    public String getGuid() {
        return guid;
    }

    // JSON deserialized field
    public void setBattery(String battery) {
        this.battery = battery;
    }

    // This free-text battery field is separate from the batteries list, and getBatteryJsonValue
    // reads only the list.
    @JsonIgnore
    public String getBattery() {
        return battery;
    }

    @JsonIgnore
    public String getBatteryJsonValue() {
        // A null or empty list gives "N/A"; otherwise the device names are joined by commas with
        // no spaces, e.g. two batteries "BAT0" and "BAT1" give "BAT0,BAT1".
        return (batteries == null || batteries.size() == 0)
                ? "N/A"
                : Joiner.on(",").join(
                batteries.stream()
                        .map(b -> b.getDeviceName())
                        .collect(Collectors.toList()));
    }

    public void setPowerScheme(String powerScheme) {
        this.powerScheme = powerScheme;
    }

    public String getPowerScheme() {
        return powerScheme;
    }

    public SyncMode getVsyncMode() {
        return vsyncMode;
    }

    public SyncMode getFreesyncMode() {
        return freesyncMode;
    }

    public SyncMode getGsyncMode() {
        return gsyncMode;
    }

    public void setFreesyncMode(SyncMode freesyncMode) {
        this.freesyncMode = freesyncMode;
    }

    public void setGsyncMode(SyncMode gsyncMode) {
        this.gsyncMode = gsyncMode;
    }

    public void setVsyncMode(SyncMode vsyncMode) {
        this.vsyncMode = vsyncMode;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setBatteries(ImmutableList<Battery> batteries) {
        this.batteries = batteries;
    }

    public String getComputerName() {
        return computerName;
    }

}
