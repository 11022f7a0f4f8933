/*
 * A single shared key named "Events"; the private constructor stops other instances, and name
 * equality lets it find the events column in any series map.
 */
package com.nornetec.arielle.monitoring.keys;

import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

/**
 * The key of the events column.
 */
public final class EventSeriesKey extends SeriesKey {
    public static final EventSeriesKey INSTANCE = new EventSeriesKey();

    private EventSeriesKey() {
        super("Events", VariableType.EVENTS, UnitType.UNKNOWN);
    }
}
