/*
 * Immutable pair of clocks in MHz, used by CpuCore and for each clock kind in GpuClockFrequency.
 * Doubles let it hold fractional MHz readings.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * A current and a stock clock, in MHz.
 */
public class ClockFrequency {

    private final double currentMhz;
    private final double stockMhz;

    public ClockFrequency(double currentMhz, double stockMhz) {
        this.currentMhz = currentMhz;
        this.stockMhz = stockMhz;
    }

    public double getCurrentMhz() {
        return currentMhz;
    }

    public double getStockMhz() {
        return stockMhz;
    }
}
