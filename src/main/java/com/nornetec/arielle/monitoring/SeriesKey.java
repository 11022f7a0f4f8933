/*
 * Keys monitoring series by name alone: equals and hashCode ignore the variable type and unit, so
 * an EventSeriesKey or FpsSeriesKey equals any plain key with the same name, and map lookups with
 * the subclass instances find series stored under plain keys.
 */
package com.nornetec.arielle.monitoring;

/**
 * Identifies a monitoring series by its name (the monitoring tool's raw name, or a benchmark series
 * name); two keys with the same name are equal.
 */
public class SeriesKey {
    private final String name;
    private final VariableType variableType;
    private final UnitType seriesUnit;

    public SeriesKey(String name, VariableType variableType, UnitType seriesUnit) {
        this.name = name;
        this.variableType = variableType;
        this.seriesUnit = seriesUnit;
    }

    public String getName() {
        return name;
    }

    public VariableType getVariableType() {
        return variableType;
    }

    public UnitType getSeriesUnit() {
        return seriesUnit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeriesKey && name.equals(((SeriesKey) o).name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a null name throws here.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
