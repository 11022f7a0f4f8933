/*
 * Declares queries for hardware and operating-system information, offered as an XML Document, raw
 * bytes or a SystemInfo model, together with DirectX details, architecture and build checks, and
 * scan-progress flags. A monitoring session is opened by startMonitoring, which reports success,
 * and closed by stopMonitoring, which takes the start instant and returns TimeSeries values.
 */
package com.nornetec.choros.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.choros.model.dxinfo.DxInfo;
import com.nornetec.choros.monitoring.TimeSeries;
import com.nornetec.izzy.results.systeminfo.SystemInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;

import org.w3c.dom.Document;

public interface SystemInfoService {
	/**
	 * @return returns true if monitoring was started correctly
	 */
	boolean startMonitoring();

	ImmutableList<TimeSeries> stopMonitoring(Instant startTime);

	Document getSystemInfoXml();

	DxInfo getDxInfo();

	SystemInfo getSystemInfo();

	SystemInfo getSystemInfo(Document extraInfo, ImmutableMap<String, ImmutableList<Double>> timeSeries);

	byte[] getSystemInfoBytes();

	DxInfo getInitialDxInfo();

	boolean isArmArchitecture();

	Version getSystemInfoVersion();

	SystemInfo getInitialSystemInfo();

	boolean isSystemInfoScanInProgress();

	boolean isInitialSystemInfoCollected();

	Document getArmSystemInfo();

	boolean isDxrCompatible();

	int getOsBuildNumber();
}
