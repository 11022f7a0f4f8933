/*
 * The two ways a benchmark run can treat its workloads; NORMAL starts them.
 */
package com.nornetec.choros.model.type;

/**
 * SKIP_WORKLOAD runs every workload through the TestRunner instead of starting it.
 */
public enum BenchmarkRunMode {
    NORMAL,
    SKIP_WORKLOAD
}
