/*
 * Pairs an error status with its message text, rendered as status: message by toString.
 */
package com.nornetec.arielle.model;

/**
 * One error recorded during a run: the status that caused it and a message.
 */
public class BenchmarkRunError {
    private final Status status;
    private final String message;

    public BenchmarkRunError(Status status, String message) {
        this.status = status;
        // A null message is stored as empty text, so toString never prints null for it.
        this.message = message == null ? "" : message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + ": " + message;
    }
}
