/*
 * Declares the export of opened result packages into one XML document, returned as bytes and
 * shaped by a BenchmarkResultConfig.
 */
package com.nornetec.arielle.benchmarkresult;

import com.nornetec.arielle.benchmarkresult.impl.BenchmarkResultConfig;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.google.common.collect.ImmutableList;

/**
 * Exports opened result packages as one XML document.
 */
public interface ExportService {

    byte[] exportAsXml(ImmutableList<ResultPackageAsModelsFromZip> results, BenchmarkResultConfig config);
}
