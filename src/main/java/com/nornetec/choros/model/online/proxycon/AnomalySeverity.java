/*
 * Declared from RESULT_REJECTED to WARNING; compareTo and ordinal follow this order.
 */
package com.nornetec.choros.model.online.proxycon;

public enum AnomalySeverity {
    RESULT_REJECTED,
    SCORE_CONFIRMED_NOT_COMPARABLE,
    SCORE_POTENTIALLY_NOT_COMPARABLE,
    WARNING
}
