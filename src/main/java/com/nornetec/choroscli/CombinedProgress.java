/*
 * Reports one percentage for several progress trackers, averaging their live values on each call
 * over a list fixed at construction.
 */
package com.nornetec.choroscli;

import com.nornetec.chops.progress.Progress;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The progress of several DLCs installed together: the mean of their percentages.
 */
public class CombinedProgress {

    private final ImmutableList<Progress> progresses;

    public CombinedProgress(List<Progress> progresses) {
        this.progresses = ImmutableList.copyOf(progresses);
    }

    /**
     * 0 when no DLC is being installed.
     */
    public int getPercentage() {
        // The mean is truncated, so 40 and 45 give 42.
        return (int) progresses.stream().mapToInt(Progress::getPercentage).average().orElse(0);
    }
}
