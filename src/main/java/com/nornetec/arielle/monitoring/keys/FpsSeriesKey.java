/*
 * Builds keys for benchmark frame-rate series, always with the fps unit; the name depends only on
 * the variable type, so keys for the same type are equal.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * Frame-rate series of the benchmark. The standard key is named {@value #STANDARD_NAME}; derived
 * series such as the per-loop average are named after it plus "/" and their variable type.
 */
public final class FpsSeriesKey extends SeriesKey {
    public static final String STANDARD_NAME = "Benchmark/FPS";

    public FpsSeriesKey() {
        super(STANDARD_NAME, VariableType.FRAMES_PER_SECOND, UnitType.FRAMES_PER_SECOND);
    }

    public FpsSeriesKey(SamplingInfo samplingInfo, DataSourceType dataSource, VariableType variableType) {
        // The sampling info and data source do not enter the name, and equality uses the name
        // alone.
        super(nameFor(variableType), variableType, UnitType.FRAMES_PER_SECOND);
    }

    private static String nameFor(VariableType variableType) {
        // FRAMES_PER_SECOND_AVG_PER_LOOP gives "Benchmark/FPS/FRAMES_PER_SECOND_AVG_PER_LOOP";
        // FRAMES_PER_SECOND gives the standard name, equal to the no-argument key.
        return variableType == VariableType.FRAMES_PER_SECOND ? STANDARD_NAME : STANDARD_NAME + "/" + variableType.name();
    }
}
