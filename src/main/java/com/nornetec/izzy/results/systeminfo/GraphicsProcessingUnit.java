/*
 * Record of one graphics adapter. It is built either empty, where only setName can change it
 * afterwards, or all at once through the full constructor. Two derived views read its parts:
 * getDxFeatureConstant turns the nested feature level into a number, using 0 for anything missing,
 * and toIdentifierString builds a label from the PCI ids and the name. Both handle a null feature
 * level or a null PciDeviceId without throwing.
 */
package com.nornetec.izzy.results.systeminfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

/**
 * One graphics adapter with its identity, clocks, memory, driver, feature level and displays.
 * Code name, manufacturing process and driver may be null.
 */
public class GraphicsProcessingUnit {

    private String name;
    private String codeName;
    private String manufacturingProcess;
    private PciDeviceId pciDeviceId;
    private GpuClockFrequency clockFrequency;
    private GpuMemory memory;
    private DriverInfo driverInfo;
    private GpuFeatureLevel featureLevel;
    /**
     * Starts empty so the no-argument constructor never leaves it null. The full constructor
     * stores whatever list it is given, including null.
     */
    private ImmutableList<DisplayDevice> displays = ImmutableList.of();

    public GraphicsProcessingUnit() {
    }

    public GraphicsProcessingUnit(String name, String codeName, String manufacturingProcess, PciDeviceId pciDeviceId,
                                  GpuClockFrequency clockFrequency, GpuMemory memory, DriverInfo driverInfo,
                                  GpuFeatureLevel featureLevel, ImmutableList<DisplayDevice> displays) {
        this.name = name;
        this.codeName = codeName;
        this.manufacturingProcess = manufacturingProcess;
        this.pciDeviceId = pciDeviceId;
        this.clockFrequency = clockFrequency;
        this.memory = memory;
        this.driverInfo = driverInfo;
        this.featureLevel = featureLevel;
        this.displays = displays;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getManufacturingProcess() {
        return manufacturingProcess;
    }

    public PciDeviceId getPciDeviceId() {
        return pciDeviceId;
    }

    public GpuClockFrequency getClockFrequency() {
        return clockFrequency;
    }

    public GpuMemory getMemory() {
        return memory;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public GpuFeatureLevel getFeatureLevel() {
        return featureLevel;
    }

    public ImmutableList<DisplayDevice> getDisplays() {
        return displays;
    }

    /**
     * The DXGI constant of the feature level, 0 when unknown.
     */
    @JsonIgnore
    public int getDxFeatureConstant() {
        // Either the wrapper or its level may be null, and both cases give 0. That is the same
        // value as D3D_FEATURE_LEVEL_UNKNOWN, so callers cannot tell a missing level from an
        // unknown one. Level 11_0 gives 0xb000, which is 45056.
        return featureLevel == null || featureLevel.getDxFeatureLevel() == null
                ? 0 : featureLevel.getDxFeatureLevel().getDxConstant();
    }

    /**
     * Vendor and device id in hex and the name, e.g. "10de:1b80 Some GPU".
     */
    public String toIdentifierString() {
        if (pciDeviceId == null) {
            // String.valueOf turns a null name into the text "null" instead of throwing.
            return String.valueOf(name);
        }
        // %04x pads each id to at least four lowercase hex digits, so vendor 0x10de and device
        // 0x1b80 give "10de:1b80".
        return String.format("%04x:%04x %s", pciDeviceId.getVendorId(), pciDeviceId.getDeviceId(), name);
    }
}
