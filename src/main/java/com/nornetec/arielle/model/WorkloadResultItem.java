/*
 * Lets result items of any kind share a result type; score code uses only the
 * TypedWorkloadResultItem ones.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.ResultType;

/**
 * One value a workload reported.
 */
public interface WorkloadResultItem {
    ResultType getResultType();
}
