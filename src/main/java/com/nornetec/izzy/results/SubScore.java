/*
 * Holds one node of a score breakdown tree: a variable's type, numeric value and UI text, plus its
 * child nodes. The typed constructors derive everything from an FmTypedVariable. The no-argument
 * constructor and the setters let untyped nodes be built by hand; their type and base type stay
 * null and their children empty unless set.
 */
package com.nornetec.izzy.results;

import com.nornetec.arielle.model.scores.FmTypedVariable;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableList;

/**
 * One variable a component score was derived from, with the variables it was derived from in
 * turn. Untyped variables are filled through the setters and keep their formula name.
 */
public class SubScore {

    private String resultType;
    private ResultType type;
    private ResultBaseType baseType;
    private double score;
    private String uiValue;
    /**
     * Starts empty rather than null, so leaf nodes can be iterated without null checks.
     */
    private ImmutableList<SubScore> subScores = ImmutableList.of();

    public SubScore() {
    }

    public SubScore(FmTypedVariable variable) {
        this.type = variable.getType();
        this.resultType = type.getJavaConstantName();
        this.baseType = type.getResultBaseType();
        // NaN is stored as 0, as in ComponentScore.
        this.score = Double.isNaN(variable.doubleValue()) ? 0 : variable.doubleValue();
        // The UI text is formatted from the stored score, so a NaN input shows as formatted 0,
        // with no unit suffix.
        this.uiValue = baseType.getFormatter().formatForUiWithoutSuffixUnit(this.score);
    }

    public SubScore(FmTypedVariable variable, ImmutableList<SubScore> subScores) {
        this(variable);
        // The children list is taken as given, so callers build it before this node.
        this.subScores = subScores;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    /**
     * The variable's name as the formulas write it; orders untyped sub-scores.
     */
    public String getSerializedType() {
        // Reads the same field as getResultType, so setResultType changes both.
        return resultType;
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

    public ImmutableList<SubScore> getSubScores() {
        return subScores;
    }

    public void setSubScores(ImmutableList<SubScore> subScores) {
        this.subScores = subScores;
    }
}
