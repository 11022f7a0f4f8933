/*
 * Turns a raw series name into a key: the events and frame-rate names get their special key
 * classes, and everything else gets a plain key classified by substring tests on the lower-cased
 * name, with its unit taken from UnitType.of.
 */
package com.nornetec.arielle.monitoring;

import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.FpsSeriesKey;

import java.util.Locale;

/**
 * Maps series names to keys. Hardware series keep the monitoring tool's raw name (slash-separated,
 * e.g. "Gpu/Adapter/0/GpuCoreClock", the third segment being the device index); the variable type
 * is read from the name, case-insensitively:
 * <ul>
 * <li>"battery": BATTERY_TEMPERATURE when it also has "temperature", else BATTERY_LEVEL;</li>
 * <li>"brightness": DISPLAY_BRIGHTNESS;</li>
 * <li>"gpu": GPU_MEMORY_CLOCK ("memoryclock"), GPU_SHADER_FREQUENCY ("clock" or "frequency"),
 * GPU_TEMPERATURE ("temperature"), GPU_LOAD ("load", "usage" or "utilization");</li>
 * <li>"processor" or "cpu": CPU_FREQUENCY ("clock" or "frequency"), CPU_TEMPERATURE, CPU_LOAD, as
 * above.</li>
 * </ul>
 * Other names give UNKNOWN. Never throws for a non-null name.
 */
public final class SeriesKeyUtil {

    private SeriesKeyUtil() {
    }

    public static SeriesKey parseByName(String rawName) {
        // Exact, case-sensitive matches are tried first, so a name such as "Events" never reaches
        // the substring tests.
        if (EventSeriesKey.INSTANCE.getName().equals(rawName)) {
            return EventSeriesKey.INSTANCE;
        }
        if (FpsSeriesKey.STANDARD_NAME.equals(rawName)) {
            return new FpsSeriesKey();
        }
        // A suffix that is a VariableType constant, e.g.
        // "Benchmark/FPS/FRAMES_PER_SECOND_AVG_PER_LOOP", gives a derived fps key; the suffix must
        // match the constant exactly.
        if (rawName.startsWith(FpsSeriesKey.STANDARD_NAME + "/")) {
            try {
                // A suffix that is no constant makes valueOf throw, and the name is then
                // classified like any other.
                VariableType type = VariableType.valueOf(rawName.substring(FpsSeriesKey.STANDARD_NAME.length() + 1));
                return new FpsSeriesKey(new SamplingInfo(SamplingInfoTypeEnum.UNKNOWN), DataSourceType.BENCHMARK, type);
            } catch (IllegalArgumentException e) {
                // not a derived fps series; classified below
            }
        }
        VariableType type = classify(rawName.toLowerCase(Locale.ROOT));
        return new SeriesKey(rawName, type, UnitType.of(type));
    }

    private static VariableType classify(String name) {
        // The flags are computed once; the branch order below settles names that match several
        // words.
        boolean clock = name.contains("clock") || name.contains("frequency");
        boolean temperature = name.contains("temperature");
        boolean load = name.contains("load") || name.contains("usage") || name.contains("utilization");
        // Tested before gpu and cpu, so a battery name that also contains "cpu" is still a battery
        // series.
        if (name.contains("battery")) {
            return temperature ? VariableType.BATTERY_TEMPERATURE : VariableType.BATTERY_LEVEL;
        }
        if (name.contains("brightness")) {
            return VariableType.DISPLAY_BRIGHTNESS;
        }
        if (name.contains("gpu")) {
            // Checked before the clock flag, which "memoryclock" also sets;
            // "Gpu/Adapter/0/GpuMemoryClock" lowers to a name with both and gives
            // GPU_MEMORY_CLOCK.
            if (name.contains("memoryclock")) {
                return VariableType.GPU_MEMORY_CLOCK;
            }
            // Clock wins over temperature and load, so "GpuClockTemperature" gives
            // GPU_SHADER_FREQUENCY.
            return clock ? VariableType.GPU_SHADER_FREQUENCY
                    : temperature ? VariableType.GPU_TEMPERATURE
                    : load ? VariableType.GPU_LOAD : VariableType.UNKNOWN;
        }
        if (name.contains("processor") || name.contains("cpu")) {
            return clock ? VariableType.CPU_FREQUENCY
                    : temperature ? VariableType.CPU_TEMPERATURE
                    : load ? VariableType.CPU_LOAD : VariableType.UNKNOWN;
        }
        return VariableType.UNKNOWN;
    }
}
