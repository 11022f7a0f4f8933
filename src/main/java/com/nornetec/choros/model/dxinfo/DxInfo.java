/*
 * Holds the GPUs reported for the system and derives display, memory and device-family facts from
 * them. GPUs are added one at a time into an immutable list. The selectors skip the basic render
 * driver and pick the GPU with the most memory. The memory helpers combine that GPU's video memory
 * with physical memory read from the operating-system bean. Methods marked JsonIgnore stay out of
 * JSON output, so a serialized instance carries only its GPU list.
 */
package com.nornetec.choros.model.dxinfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.util.Pair;
import com.nornetec.izzy.results.systeminfo.BlacklistedGpu;
import com.nornetec.izzy.results.systeminfo.D3dFeatureLevel;
import com.nornetec.izzy.results.systeminfo.DisplayDevice;
import com.nornetec.izzy.results.systeminfo.DisplayResolution;
import com.nornetec.izzy.results.systeminfo.GraphicsProcessingUnit;
import com.nornetec.izzy.results.systeminfo.Memory;
import com.google.common.collect.ImmutableList;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Optional;

public class DxInfo {

    /**
     * Shared instance that starts with an empty GPU list.
     */
    public static final DxInfo NO_DX_INFO = new DxInfo();

    private ImmutableList<GraphicsProcessingUnit> gpus = ImmutableList.of();
    
    public static final int HASWELL_WIDTH = 1920;
    public static final int HASWELL_HEIGHT = 1080;
    
    public static final int INTEGRATED_VRAM_LIMIT = 150;

    /**
     * Used as the unit for the 6 * GB threshold in getUsableDx12Memory, which comes to 5940 MB.
     */
    public static final int GB = 990;

    public static final int SCALING_FACTOR = 10;

    /**
     * Builds a new list from the old GPUs plus the new one, so a list returned earlier by getGpus
     * does not change.
     */
    public void addGpu(GraphicsProcessingUnit graphicsProcessingUnit) {
        ImmutableList.Builder<GraphicsProcessingUnit> gpus = ImmutableList.builder();
        gpus.addAll(this.gpus);
        gpus.add(graphicsProcessingUnit);

        this.gpus = gpus.build();
    }

    public ImmutableList<GraphicsProcessingUnit> getGpus() {
        return gpus;
    }

    @JsonIgnore
    public Optional<GraphicsProcessingUnit> getGpuWithMaxMemory(D3dFeatureLevel featureLevel) {
        if (featureLevel == null) {
            return Optional.empty();
        }
        return getGpus().stream()
                        .filter(gpu -> !gpu.getName().equalsIgnoreCase("microsoft basic render driver"))
                        .filter(gpu -> gpu.getFeatureLevel().getDxFeatureLevel().getDxConstant() >= featureLevel.getDxConstant())
                        .max((gpuA, gpuB) -> Integer.compare(
                                        gpuA.getMemory().getMemoryAmountMb(),
                                        gpuB.getMemory().getMemoryAmountMb()));
    }

    @JsonIgnore
    public Optional<GraphicsProcessingUnit> getGpuWithMaxMemory() {
        return getGpus().stream()
                        .filter(gpu -> !gpu.getName().equalsIgnoreCase("microsoft basic render driver"))
                        .max((gpuA, gpuB) -> Integer.compare(
                                        gpuA.getMemory().getMemoryAmountMb(),
                                        gpuB.getMemory().getMemoryAmountMb()));
    }

    /**
     * Reports the GPU's own memory unless it falls below the integrated limit. Example: a 128 MB
     * GPU on a system with 8192 MB total memory, whose name matches no Haswell entry, yields 8192.
     * A 4096 MB GPU yields 4096, and an empty Optional yields 0.
     */
    public int getUsableDx12Memory(Optional<GraphicsProcessingUnit> gpu) {
        if (gpu.isPresent()) {
            int dedicatedVideoRam = gpu.get().getMemory().getMemoryAmountMb();

            // Each getMemory call queries the operating-system bean again, so the check and the
            // replacement value below are read separately.
            if (dedicatedVideoRam < INTEGRATED_VRAM_LIMIT && (getMemory().getTotalSizeMb() >= (6 * GB)) && !isDeviceHaswell(gpu)) {
                dedicatedVideoRam = getMemory().getTotalSizeMb();
            }
            return dedicatedVideoRam;
        }
        return 0;
    }

    public boolean isIntegrated(GraphicsProcessingUnit gpu) {
        int dedicatedVideoRam = gpu.getMemory().getMemoryAmountMb();

        return dedicatedVideoRam < INTEGRATED_VRAM_LIMIT;
    }


    @JsonIgnore
    public DisplayDevice getPrimaryDisplaydevice(ImmutableList<GraphicsProcessingUnit> gpus) {
        for (GraphicsProcessingUnit gpu : gpus) {
            for (DisplayDevice display : gpu.getDisplays()) {
                //TODO: select the one that is primary. for now return first.
                return display;
            }
        }
        DisplayDevice primary = new DisplayDevice();
        primary.setResolution(new DisplayResolution(0, 0));
        return primary;
    }

    @JsonIgnore
    public OperatingSystemMXBean getOperatingSystemMXBean(){
        return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    @JsonIgnore
    public long getPhysicalMemorySize(OperatingSystemMXBean os) {
        return os.getTotalPhysicalMemorySize();
    }

    @JsonIgnore
    public Memory getMemory() {
        OperatingSystemMXBean os = getOperatingSystemMXBean();
        long physicalMemorySize = getPhysicalMemorySize(os);
        Memory memory = new Memory();
        // Converts bytes to megabytes with integer division, so 17179869184 bytes gives 16384 MB.
        memory.setTotalSizeMb((int) (physicalMemorySize / 1024 / 1024));
        return memory;
    }

    @JsonIgnore
    public boolean isDeviceHaswell(Optional<GraphicsProcessingUnit> gpu) {
        if (gpu.isPresent()) {
            for (BlacklistedGpu haswellDevice : BlacklistedGpu.listOfHaswellDevices) {
                if (gpu.get().getName().contains(haswellDevice.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isDeviceIvyBridge(Optional<GraphicsProcessingUnit> gpu) {
        if (gpu.isPresent()) {
            for (BlacklistedGpu ivyBridgeDevice : BlacklistedGpu.listOfIvyBridgeDevices) {
                if (gpu.get().getName().contains(ivyBridgeDevice.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public Pair<Double, Double> getUsableAreaOfDesktop(double width, double height) {
        // Removes SCALING_FACTOR percent from each dimension, so 1920 by 1080 becomes 1728 by 972.
        double scaledWidth = width - (width / 100 * SCALING_FACTOR);
        double scaledHeight = height - (height / 100 * SCALING_FACTOR);

        return Pair.makePair(scaledWidth, scaledHeight);
    }
}
