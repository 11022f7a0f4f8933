// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.progress;

import java.util.concurrent.TimeUnit;

/**
 * Counts the bytes done of a known total and estimates rate and time left. Every added sample calls
 * {@link #onSample()}, which subclasses use to report the new progress.
 */
public class UpdateProgressModel {

    private final long expectedTotalBytes;
    private final long startNanos = System.nanoTime();
    private long bytesDone;

    public UpdateProgressModel(long expectedTotalBytes) {
        this.expectedTotalBytes = expectedTotalBytes;
    }

    public void addBytes(long bytes) {
        bytesDone += bytes;
        onSample();
    }

    public Progress getProgress() {
        if (expectedTotalBytes <= 0 || bytesDone >= expectedTotalBytes) {
            return Progress.DONE;
        }
        double seconds = (System.nanoTime() - startNanos) / (double) TimeUnit.SECONDS.toNanos(1);
        double bytesPerSecond = seconds > 0 ? bytesDone / seconds : 0.0;
        long secondsRemaining = bytesPerSecond > 0 ? (long) ((expectedTotalBytes - bytesDone) / bytesPerSecond) : 0;
        return new Progress((int) (bytesDone * 100 / expectedTotalBytes), bytesPerSecond, secondsRemaining);
    }

    protected void onSample() {
    }
}
