/*
 * Enumerates run outcomes with three predicates; STARTED and CANCEL are neither OK nor errors, and
 * isCancel tells a cancel apart from a failure.
 */
package com.nornetec.arielle.model;

/**
 * Outcome of a workload, a run error or a whole benchmark run. The names reach the UI as error
 * keys.
 */
public enum Status {
    OK,
    STARTED,
    CANCEL,
    ERROR,
    RESULT_MISSING;

    public boolean isOk() {
        return this == OK;
    }

    public boolean isCancel() {
        return this == CANCEL;
    }

    /**
     * ERROR and RESULT_MISSING; OK, STARTED and CANCEL are not errors.
     */
    public boolean isError() {
        return this == ERROR || this == RESULT_MISSING;
    }
}
