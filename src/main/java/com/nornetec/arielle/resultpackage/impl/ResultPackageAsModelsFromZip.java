/*
 * Carries everything read from one result package: the name, the package bytes, the parsed run
 * state and system information, and the monitoring CSV with its numeric series. The constructor is
 * package-private, so only classes in this package can build it. All fields are final and set
 * once.
 */
package com.nornetec.arielle.resultpackage.impl;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The parts of one opened result package.
 */
public class ResultPackageAsModelsFromZip {
    private final String name;
    /**
     * The whole package as read, kept so getOriginalStream can hand it out again unchanged.
     */
    private final byte[] original;
    private final BenchmarkRunState benchmarkRunState;
    private final Document systemInfoXml;
    private final byte[] monitoringData;
    private final ImmutableMap<String, ImmutableList<Double>> rawMonitoringDataModel;

    ResultPackageAsModelsFromZip(String name, byte[] original, BenchmarkRunState benchmarkRunState, Document systemInfoXml,
            byte[] monitoringData, ImmutableMap<String, ImmutableList<Double>> rawMonitoringDataModel) {
        this.name = name;
        this.original = original;
        this.benchmarkRunState = benchmarkRunState;
        this.systemInfoXml = systemInfoXml;
        this.monitoringData = monitoringData;
        this.rawMonitoringDataModel = rawMonitoringDataModel;
    }

    /**
     * The name the package was opened under.
     */
    public String getName() {
        return name;
    }

    /**
     * Null when the package has no run state.
     */
    public BenchmarkRunState getBenchmarkRunState() {
        return benchmarkRunState;
    }

    /**
     * The System_Info document; null when the package has none.
     */
    public Document getSystemInfoXml() {
        return systemInfoXml;
    }

    /**
     * The monitoring CSV as stored; empty when the package has none.
     */
    public byte[] getMonitoringData() {
        // Returns a copy, so a caller that changes the array doesn't change what later callers
        // get.
        return monitoringData.clone();
    }

    /**
     * The numeric monitoring samples by series name.
     */
    public ImmutableMap<String, ImmutableList<Double>> getRawMonitoringDataModel() {
        return rawMonitoringDataModel;
    }

    /**
     * The package's bytes as they were opened, as a new stream on each call.
     */
    public InputStream getOriginalStream() {
        // Each stream starts at the first byte and reads over the stored array, so several callers
        // can read independently.
        return new ByteArrayInputStream(original);
    }
}
