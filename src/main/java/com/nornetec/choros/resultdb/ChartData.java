/*
 * A mutable holder for one chart series. The variable type and unit are set separately and stay
 * null until then. addPoint appends to two parallel lists, so index i of getTime and getData is
 * one sample. The getters return the live lists, not copies.
 */
package com.nornetec.choros.resultdb;

import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of the detailed result chart: sample times in seconds and their values. A null
 * value marks a gap in the series.
 */
public class ChartData {

    private VariableType type;
    private UnitType unit;
    private final List<Double> time = new ArrayList<>();
    private final List<Double> data = new ArrayList<>();

    public VariableType getType() {
        return type;
    }

    public void setType(VariableType type) {
        this.type = type;
    }

    public UnitType getUnit() {
        return unit;
    }

    public void setUnit(UnitType unit) {
        this.unit = unit;
    }

    /**
     * The value is boxed so that a null gap can be stored.
     */
    public void addPoint(double timeSeconds, Double value) {
        time.add(timeSeconds);
        data.add(value);
    }

    public List<Double> getTime() {
        return time;
    }

    public List<Double> getData() {
        return data;
    }
}
