/*
 * Lists the workloads, each with a camel-case name that links it to its result type and a UI
 * label. The UI labels repeat across tests (several are "Graphics test 1"), so only the camel-case
 * or constant name identifies a workload. Event strings store the constant name, so renaming a
 * constant makes stored events parse with a null workload.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

/**
 * The workloads of the tests. The name is camel-case and equals the camel-case name of the
 * workload's result type.
 */
public enum WorkloadType {
    TIME_SPY_GT1("TimeSpyGt1", "Graphics test 1"),
    TIME_SPY_GT2("TimeSpyGt2", "Graphics test 2"),
    TIME_SPY_CPU("TimeSpyCpu", "CPU test"),
    TIME_SPY_STRESS_TEST_GT1("TimeSpyStressTestGt1", "Stress test"),
    FIRE_STRIKE_GT1("FireStrikeGt1", "Graphics test 1"),
    FIRE_STRIKE_GT2("FireStrikeGt2", "Graphics test 2"),
    FIRE_STRIKE_PHYSICS("FireStrikePhysics", "Physics test"),
    FIRE_STRIKE_COMBINED("FireStrikeCombined", "Combined test"),
    NIGHT_RAID_GT1("NightRaidGt1", "Graphics test 1"),
    NIGHT_RAID_GT2("NightRaidGt2", "Graphics test 2"),
    NIGHT_RAID_CPU("NightRaidCpu", "CPU test"),

    VR_BENCHMARK_ORANGE_ROOM_DESKTOP("VrBenchmarkOrangeRoomDesktop", "Orange room"),
    VR_BENCHMARK_BLUE_ROOM_DESKTOP("VrBenchmarkBlueRoomDesktop", "Blue room"),
    VR_EXPERIENCE_ORANGE_ROOM_DESKTOP("VrExperienceOrangeRoomDesktop", "Orange room experience"),
    VR_EXPERIENCE_BLUE_ROOM_DESKTOP("VrExperienceBlueRoomDesktop", "Blue room experience"),
    VRMARK_LATENCY_DISPLAY_DEFAULT("VrmarkLatencyDisplayDefault", "Display latency"),
    VRMARK_LATENCY_OCULUS_VR_DEFAULT("VrmarkLatencyOculusVrDefault", "Headset latency"),
    VRMARK_LATENCY_VR_DEFAULT("VrmarkLatencyVrDefault", "VR latency");

    /**
     * Workloads started through the JSON settings/result interface; all others use the
     * stdin/stdout interface with XML results.
     */
    public static final ImmutableSet<WorkloadType> NEW_INTERFACE_WORKLOADS = ImmutableSet.of(
            NIGHT_RAID_GT1, NIGHT_RAID_GT2, NIGHT_RAID_CPU,
            VRMARK_LATENCY_DISPLAY_DEFAULT, VRMARK_LATENCY_OCULUS_VR_DEFAULT, VRMARK_LATENCY_VR_DEFAULT);

    /**
     * Distinct from Enum.name(): that gives the constant, e.g. TIME_SPY_GT1, while this holds
     * "TimeSpyGt1".
     */
    private final String name;
    private final String uiName;

    WorkloadType(String name, String uiName) {
        this.name = name;
        this.uiName = uiName;
    }

    public String getName() {
        return name;
    }

    /**
     * Not unique across tests, so suited to display only and never to lookups.
     */
    public String getUiName() {
        return uiName;
    }
}
