/*
 * Names every known setting and maps between its constant and its raw lower-case name. The raw
 * name is derived once per constant from the constant name, and fromRawName scans the constants to
 * reverse that mapping, so renaming a constant also changes its raw name.
 */
package com.nornetec.arielle.model.types;

import java.util.Locale;

/**
 * The settings of a run, a workload or the application. UI settings maps are keyed by the constant
 * name, workload settings by the raw name ({@link #getName()}).
 */
public enum SettingType {
    UNKNOWN,
    ALLOW_FAIL,
    BASE_LOG_PATH,
    COLOR_SATURATION,
    DEVICE_API,
    DEVICE_NAME,
    DEVICE_REFRESH_RATE,
    DEVICE_MODEL_NUMBER,
    DEVICE_MANUFACTURER_NAME,
    DEVICE_VENDOR_ID,
    DEVICE_FIRMWARE_VERSION,
    DIRECTX_FEATURE_LEVEL,
    ENABLE_AUDIO,
    ENABLE_DEBUG_LOG,
    ENABLE_WINDOW_MODE,
    FRAME_OUTPUT_FILE_NAME,
    GPU_COUNT,
    HARDWARE_MONITORING,
    IS_AUDIO_ENABLED,
    IS_DEBUG_LOG_ENABLED,
    IS_LOOPING_ENABLED,
    IS_WINDOWED,
    LANGUAGE,
    LAUNCH_BINARY,
    LIMIT_PASSING,
    LOOP,
    LOOP_COUNT,
    ONLY_CHECK_SETUP,
    SAVE_RAW_DATA,
    SCOPE,
    WORKLOAD,
    SERIAL,
    RENDERER,
    OPENCL_11_DEVICE,
    OPENCL_12_DEVICE,
    RENDERING_RESOLUTION,
    RENDERING_RESOLUTION_WIDTH,
    RESULT_ID,
    SCALING_MODE,
    SCAN_SYSTEM_INFO,
    SCREEN_HEIGHT,
    SCREEN_WIDTH,
    TEST_RUN,
    UI_SETTING_SCREEN_RESOLUTION,
    USED_SECONDARY_COMMAND_BUFFERS,
    VENDOR,
    VR_RENDERING_RESOLUTION;

    /**
     * Enum's own constructor has set name() before this initializer runs, so each constant can
     * derive its raw name from it.
     */
    private final String name = name().toLowerCase(Locale.ROOT);

    /**
     * The raw name: the constant name in lower case, e.g. "launch_binary".
     */
    public String getName() {
        return name;
    }

    /**
     * The type whose raw name this is, or UNKNOWN.
     */
    public static SettingType fromRawName(String rawName) {
        // Linear, case-sensitive scan: "LAUNCH_BINARY" and a null name both give UNKNOWN.
        for (SettingType type : values()) {
            if (type != UNKNOWN && type.name.equals(rawName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // The upper-case constant name, not the raw name; use getName() for workload settings.
        return name();
    }
}
