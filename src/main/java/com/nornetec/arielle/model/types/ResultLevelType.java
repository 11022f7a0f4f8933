/*
 * Levels of the score tree, from the part results of a workload through per-pass and component
 * scores up to overall scores.
 */
package com.nornetec.arielle.model.types;

/**
 * Where a result sits in the score tree: a workload's part result, a per-pass score, a component
 * score or the overall score.
 */
public enum ResultLevelType {
    UNKNOWN,
    TEST_PART,
    TEST_SECONDARY,
    COMPONENT_TEST_SINGLE_PASS,
    TEST_OVERALL_SINGLE_PASS,
    COMPONENT_TEST,
    OVERALL,
    COMPLEMENTARY_OVERALL
}
