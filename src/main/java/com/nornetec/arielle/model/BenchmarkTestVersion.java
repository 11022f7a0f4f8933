/*
 * Wraps the Version of a test definition that a run used; it is set once at construction.
 */
package com.nornetec.arielle.model;

/**
 * The version of a test's definition that a run used.
 */
public class BenchmarkTestVersion {
    private final Version version;

    public BenchmarkTestVersion(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
