/*
 * Immutable snapshot of one progress report, so each update needs a new instance; nothing checks
 * the values, so the percentage is not clamped to 0–100 and the rate and remaining time are stored
 * as given.
 */
package com.nornetec.choros.model;

/**
 * Progress of a DLC discovery, install or update as the UI shows it.
 */
public class DiscoveryProgress {

    private final double bytesPerSecond;
    private final int percentage;
    private final int secondsRemaining;

    public DiscoveryProgress(double bytesPerSecond, int percentage, int secondsRemaining) {
        this.bytesPerSecond = bytesPerSecond;
        this.percentage = percentage;
        this.secondsRemaining = secondsRemaining;
    }

    public double getBytesPerSecond() {
        return bytesPerSecond;
    }

    public int getPercentage() {
        return percentage;
    }

    public int getSecondsRemaining() {
        return secondsRemaining;
    }
}
