/*
 * Holds one component score for display: its result type and base type, its value with NaN turned
 * into 0, a UI string without unit suffix, the unit, and its sub-score tree. The no-arg
 * constructor and setters let callers fill or change fields afterwards, as BenchmarkScore does
 * when it replaces the sub-scores.
 */
package com.nornetec.izzy.results;

import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.internal.ApiOverheadValueFormatter;
import com.google.common.collect.ImmutableList;

public class ComponentScore {

    private ResultType type;
    private ResultBaseType baseType;
    private double score;
    private String uiValue;
    private String unit;
    private ImmutableList<SubScore> subScores;

    public ComponentScore() {
    }

    public ComponentScore(Score value, ImmutableList<SubScore> subScores) {

        this.type = value.getScoreKey();
        this.baseType = value.getScoreType();
        // NaN becomes 0 before formatting, so both score and uiValue reflect 0.
        this.score = Double.isNaN(value.getValue()) ? 0 : value.getValue();
        this.unit = value.getUnitForUi();

        // The formatter comes from the result type's base type, not from the baseType field; an
        // ApiOverheadValueFormatter is called through formatNumberForUiForReal, any other through
        // formatForUiWithoutSuffixUnit.
        if (type.getResultBaseType().getFormatter() instanceof ApiOverheadValueFormatter) {
            uiValue = ((ApiOverheadValueFormatter) type.getResultBaseType().getFormatter())
                    .formatNumberForUiForReal(this.score);
        } else {
            uiValue = type.getResultBaseType().getFormatter()
                    .formatForUiWithoutSuffixUnit(this.score);
        }

        // Stored as given; BenchmarkScore may replace the list later through setSubScores.
        this.subScores = subScores;
    }

    public ResultType getType() {
        return type;
    }

    public void setType(ResultType type) {
        this.type = type;
    }

    public ResultBaseType getBaseType() {
        return baseType;
    }

    public void setBaseType(ResultBaseType baseType) {
        this.baseType = baseType;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getUiValue() {
        return uiValue;
    }

    public void setUiValue(String uiValue) {
        this.uiValue = uiValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public ImmutableList<SubScore> getSubScores() {
        return subScores;
    }

    public void setSubScores(ImmutableList<SubScore> subScores) {
        this.subScores = subScores;
    }
}
