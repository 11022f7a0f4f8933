/*
 * Holds one numeric result with its type, deviation, own status and optional unit, all fixed at
 * construction. Its status is separate from the enclosing WorkloadResult's: ScoreEvaluator takes
 * an item only when both are OK.
 */
package com.nornetec.arielle.model.impl;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.ResultType;

/**
 * A result value of a known result type, with its deviation and status.
 */
public class TypedWorkloadResultItem implements WorkloadResultItem {
    private final ResultType resultType;
    /**
     * Workload.getCompoundResult and ScoreEvaluator read this value and the type; deviation and
     * unit are carried along but not read by them.
     */
    private final double value;
    private final double deviation;
    private final Status status;
    private final String unit;

    /**
     * @param unit the unit of the value; null for the result type's own unit
     */
    public TypedWorkloadResultItem(ResultType resultType, double value, double deviation, Status status, String unit) {
        this.resultType = resultType;
        this.value = value;
        this.deviation = deviation;
        this.status = status;
        this.unit = unit;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    public double getValue() {
        return value;
    }

    public double getDeviation() {
        return deviation;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Null for the result type's own unit.
     */
    public String getUnit() {
        return unit;
    }
}
