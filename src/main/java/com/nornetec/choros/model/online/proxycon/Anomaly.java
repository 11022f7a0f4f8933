/*
 * Contract every validation finding meets, so callers can rank findings by severity and match them
 * to subsystems.
 */
package com.nornetec.choros.model.online.proxycon;

import com.nornetec.arielle.model.types.ResultTargetSubsystem;
import com.google.common.collect.ImmutableSet;

/**
 * A finding of the result validation and the subsystems whose scores it affects.
 */
public interface Anomaly {

    ImmutableSet<ResultTargetSubsystem> anomalyAffectedSubsystems();

    AnomalySeverity getAnomalySeverity();
}
