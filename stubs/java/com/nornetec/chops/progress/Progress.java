// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.progress;

/**
 * A snapshot of the progress of a discovery or of work on DLCs.
 */
public final class Progress {

    public static final Progress NONE = new Progress(0, 0.0, 0);
    public static final Progress DONE = new Progress(100, 0.0, 0);

    private final int percentage;
    private final double estimatedBytesPerSecond;
    private final long secondsRemaining;

    public Progress(int percentage, double estimatedBytesPerSecond, long secondsRemaining) {
        this.percentage = percentage;
        this.estimatedBytesPerSecond = estimatedBytesPerSecond;
        this.secondsRemaining = secondsRemaining;
    }

    /**
     * 0..100.
     */
    public int getPercentage() {
        return percentage;
    }

    public double getEstimatedBytesPerSecond() {
        return estimatedBytesPerSecond;
    }

    public long getSecondsRemaining() {
        return secondsRemaining;
    }

    @Override
    public String toString() {
        return percentage + "%";
    }
}
