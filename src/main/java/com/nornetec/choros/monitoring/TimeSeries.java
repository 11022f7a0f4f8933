/*
 * A read-only view of a series; times and values pair up by index.
 */
package com.nornetec.choros.monitoring;

/**
 * A named series of (time in seconds, value) points with a unit.
 */
public interface TimeSeries {

    String getName();

    String getUnit();

    double[] getTimes();

    double[] getValues();
}
