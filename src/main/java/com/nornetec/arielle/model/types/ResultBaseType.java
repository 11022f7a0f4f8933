/*
 * Classifies results by what they measure, giving each kind a fixed level in the score tree and a
 * formatter that turns its values into UI text. Per-pass scores sit at single-pass levels and
 * their run-level counterparts at COMPONENT_TEST or OVERALL. Most constants share the formatter
 * instances of the nested holder class; the draw-call score gets its own formatter, which shows
 * values in millions.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.types.internal.ApiOverheadValueFormatter;

/**
 * What a result measures, with its level in the score tree and how it is shown.
 */
public enum ResultBaseType {
    UNKNOWN(ResultLevelType.UNKNOWN, Formatters.SCORE),
    FPS(ResultLevelType.TEST_PART, Formatters.FPS),
    GRAPHICS_SCORE_FOR_PASS(ResultLevelType.COMPONENT_TEST_SINGLE_PASS, Formatters.SCORE),
    PHYSICS_SCORE_FOR_PASS(ResultLevelType.COMPONENT_TEST_SINGLE_PASS, Formatters.SCORE),
    COMBINED_SCORE_FOR_PASS(ResultLevelType.COMPONENT_TEST_SINGLE_PASS, Formatters.SCORE),
    CPU_SCORE_FOR_PASS(ResultLevelType.COMPONENT_TEST_SINGLE_PASS, Formatters.SCORE),
    OVERALL_SCORE_FOR_PASS(ResultLevelType.TEST_OVERALL_SINGLE_PASS, Formatters.SCORE),
    GRAPHICS_SCORE(ResultLevelType.COMPONENT_TEST, Formatters.SCORE),
    PHYSICS_SCORE(ResultLevelType.COMPONENT_TEST, Formatters.SCORE),
    COMBINED_SCORE(ResultLevelType.COMPONENT_TEST, Formatters.SCORE),
    CPU_SCORE(ResultLevelType.COMPONENT_TEST, Formatters.SCORE),
    OVERALL_SCORE(ResultLevelType.OVERALL, Formatters.SCORE),
    FRAME_RATE_STABILITY(ResultLevelType.OVERALL, Formatters.PERCENT),
    DRAW_CALLS_PER_SECOND_SCORE(ResultLevelType.COMPONENT_TEST, new ApiOverheadValueFormatter()),
    PCM10_TEMPORARY_OVERALL(ResultLevelType.TEST_SECONDARY, Formatters.SCORE);

    private final ResultLevelType resultLevelType;
    private final ResultValueFormatter formatter;

    ResultBaseType(ResultLevelType resultLevelType, ResultValueFormatter formatter) {
        this.resultLevelType = resultLevelType;
        this.formatter = formatter;
    }

    public ResultLevelType getResultLevelType() {
        return resultLevelType;
    }

    /**
     * The level a score of this type is reported at; the same as its result level.
     */
    public ResultLevelType getScoreLevel() {
        return resultLevelType;
    }

    public ResultValueFormatter getFormatter() {
        return formatter;
    }

    public String getUnitForUi() {
        // Delegates to the formatter, so the unit text follows it: empty for scores, "fps" for FPS
        // and "%" for frame rate stability.
        return formatter.getUnitForUi();
    }

    /**
     * The formatters live in a holder class because enum constants are created before the enum's
     * own static fields are set, so the constants could not refer to such fields; the holder is
     * initialised on first use, before the first constant needs it.
     */
    private static final class Formatters {
        static final ResultValueFormatter SCORE = new ResultValueFormatter(0, "");
        static final ResultValueFormatter FPS = new ResultValueFormatter(2, "fps");
        static final ResultValueFormatter PERCENT = new ResultValueFormatter(1, "%");
    }
}
