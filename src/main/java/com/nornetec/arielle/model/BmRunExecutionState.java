/*
 * Holds the run cursor as an immutable pair of the workload index and the looping counter.
 */
package com.nornetec.arielle.model;

/**
 * Cursor of a run: the index of the running workload over all sets, and the looping counter that
 * serves as the pass index of stored results. Immutable; changes return a new value.
 */
public final class BmRunExecutionState {
    private final int currentWorkloadIndex;
    private final int loopingCounter;

    public BmRunExecutionState(int currentWorkloadIndex, int loopingCounter) {
        this.currentWorkloadIndex = currentWorkloadIndex;
        this.loopingCounter = loopingCounter;
    }

    public int getCurrentWorkloadIndex() {
        return currentWorkloadIndex;
    }

    public int getLoopingCounter() {
        return loopingCounter;
    }

    /**
     * Keeps the looping counter and returns a fresh value, leaving this one unchanged; (2, 1)
     * becomes (3, 1). The index is not checked against the workload count, so it can pass the end,
     * where findByIndex returns null.
     */
    public BmRunExecutionState incrementCurrentWorkloadIndex() {
        return new BmRunExecutionState(currentWorkloadIndex + 1, loopingCounter);
    }

    @Override
    public String toString() {
        return "workload " + currentWorkloadIndex + ", loop " + loopingCounter;
    }
}
