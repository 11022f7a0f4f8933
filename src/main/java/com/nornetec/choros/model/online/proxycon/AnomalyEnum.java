/*
 * Lists the anomalies a result can carry. Each one pairs an AnomalySeverity with the set of result
 * target subsystems it affects, using the shared NONE set where none is named. A static block
 * indexes every constant by its name once, at class load. parseByNameOrUnknown uses that index to
 * turn incoming anomaly names into constants. conflateToAnomalyEnumOrUnknown narrows any Anomaly
 * object; both methods fall back to UNKNOWN.
 */
package com.nornetec.choros.model.online.proxycon;

import static com.nornetec.arielle.model.types.ResultTargetSubsystem.CPU;
import static com.nornetec.arielle.model.types.ResultTargetSubsystem.GPU;
import static com.nornetec.arielle.model.types.ResultTargetSubsystem.NONE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.nornetec.arielle.model.types.ResultTargetSubsystem;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * ignoreUnknown makes Jackson skip unrecognized JSON properties when this type is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum AnomalyEnum implements OrderedAnomaly<AnomalyEnum> {

	// Anomalies which reject the whole result upload attempt
	INVALID_LICENSE_KEY (AnomalySeverity.RESULT_REJECTED, NONE),

	// Score confirmed and not comparable
	DM11_ATI_TESSELLATION_SETTINGS (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	NVIDIA_LOD_SETTINGS (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	VIRTU_MVP_HYPERFORMANCE (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	DMV_INVALID_PHYSICS (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, ImmutableSet.of(CPU)),
	RTC_CLOCK_DEVIATION (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, NONE),
	RUN_LENGTH_DEVIATION (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, NONE),
	/**
	 * Deprecated constants are still indexed by the static block, so their names keep parsing to
	 * themselves rather than to UNKNOWN.
	 */
	@Deprecated BENCHMARK_OLDER_VERSION (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, NONE),
	FPS_TOO_HIGH (AnomalySeverity.SCORE_CONFIRMED_NOT_COMPARABLE, NONE),

	// Score potentially not comparable
	UNKNOWN (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),
	GPU_CONFIGURATION_NOT_SUPPORTED_BY_BENCHMARK_VERSION (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	@Deprecated DM11_ATI_TESSELLATION_SETTING_NOT_CHECKED (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	VIRTU_MVP_SCAN_UNCERTAIN (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	VIRTU_MVP_TOO_OLD (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	@Deprecated VIRTU_MVP_SI_TOO_OLD (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	VIRTU_MVP_TOO_NEW (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, ImmutableSet.of(GPU)),
	NO_SYSTEM_INFO (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),
	SYSTEM_INFO_ERROR (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),
	DEBUG (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),
	NON_DEFAULT_SETTINGS_USED_SCORE_ZERO(AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),
	NON_DEFAULT_SETTINGS_USED_SCORE_NONZERO(AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),

	// Warning anomalies
	NOT_APPROVED_GPU_DRIVER (AnomalySeverity.WARNING, ImmutableSet.of(GPU)),
	/**
	 * Severity groups are not contiguous in the declaration: after these warnings comes another
	 * potentially-not-comparable constant, then more warnings. Code must therefore read
	 * getAnomalySeverity rather than infer severity from position or ordinal.
	 */
	GPU_NOT_DETECTED (AnomalySeverity.WARNING, ImmutableSet.of(GPU)),
	CPU_NOT_DETECTED (AnomalySeverity.WARNING, ImmutableSet.of(CPU)),

	// Score potentially not comparable
	BENCHMARK_OLD_VERSION_NOT_COMPARABLE (AnomalySeverity.SCORE_POTENTIALLY_NOT_COMPARABLE, NONE),

	// Warning anomalies
	PCM7_UNSUPPORTED_ON_VISTA (AnomalySeverity.WARNING, NONE),
	SYSTEM_INFO_VERSION_OLD_4_11 (AnomalySeverity.WARNING, NONE),
	SYSTEM_INFO_VERSION_OLD_4_20 (AnomalySeverity.WARNING, NONE),
	
	// VRMark errors
	VRMARK_ERROR (AnomalySeverity.RESULT_REJECTED, NONE),
    VRMARK_WARNING (AnomalySeverity.WARNING, NONE),
	/**
	 * The lone semicolon ends the constant list. Java accepts the trailing comma before it, so new
	 * constants can be added just above this line.
	 */
	;

	/**
	 * Keyed by name(), the exact Java identifier, so lookups are case-sensitive.
	 */
	private static final ImmutableMap<String, AnomalyEnum> ANOMALIES_BY_NAME;
	private final ImmutableSet<ResultTargetSubsystem> anomalyAffectedSubsystems;
	private final AnomalySeverity severity;

	static {
		// Enum constants are built before this static block runs, so values() is complete here.
		// Builder.build throws on duplicate keys, but enum names are always unique.
		ImmutableMap.Builder<String, AnomalyEnum> builder = new ImmutableMap.Builder<>();
		for (AnomalyEnum anomaly : values()) {
			builder.put(anomaly.name(), anomaly);
		}
				ANOMALIES_BY_NAME = builder.build();
	}

	private AnomalyEnum(AnomalySeverity severity, ImmutableSet<ResultTargetSubsystem> anomalyAffectedSubsystems) {
		this.severity = severity;
		this.anomalyAffectedSubsystems = anomalyAffectedSubsystems;
	}

	@Override
	public ImmutableSet<ResultTargetSubsystem> anomalyAffectedSubsystems() {
		return this.anomalyAffectedSubsystems;
	}

	@Override
	public AnomalySeverity getAnomalySeverity() {
		return this.severity;
	}

	/**
	 * ImmutableMap.containsKey returns false for null, so a null name yields UNKNOWN. For example,
	 * "DEBUG" returns DEBUG, but "debug" returns UNKNOWN.
	 */
	public static AnomalyEnum parseByNameOrUnknown(String anomalyName) {
		if (ANOMALIES_BY_NAME.containsKey(anomalyName)) {
			return ANOMALIES_BY_NAME.get(anomalyName);
		} else {
			return UNKNOWN;
		}
	}

	/**
	 * Any Anomaly that is not an AnomalyEnum, and also null because instanceof is false, becomes
	 * UNKNOWN, which replaces its own severity and subsystems with UNKNOWN's.
	 */
	public static AnomalyEnum conflateToAnomalyEnumOrUnknown(Anomaly anomaly) {
		if (anomaly instanceof AnomalyEnum) {
			return (AnomalyEnum) anomaly;
		} else {
			return UNKNOWN;
		}
	}

}
