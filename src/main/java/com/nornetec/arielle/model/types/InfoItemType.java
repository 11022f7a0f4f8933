/*
 * Names the items that identify a run: application name and version, run and result ids, and start
 * time.
 */
package com.nornetec.arielle.model.types;

public enum InfoItemType {
    APPLICATION_NAME,
    APPLICATION_VERSION,
    BENCHMARK_RUN_ID,
    RESULT_ID,
    BENCHMARK_START_TIME
}
