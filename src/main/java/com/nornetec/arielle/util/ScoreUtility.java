/*
 * Static helper that narrows a result-type-to-score map to the entries of one test family.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

public final class ScoreUtility {

    private ScoreUtility() {
    }

    /**
     * The scores whose result type belongs to the family.
     */
    public static ImmutableMap<ResultType, Score> filterByBenchmarkTest(ImmutableMap<ResultType, Score> scores, BenchmarkTestFamily family) {
        // Copying the filtered view keeps the input's order and detaches the result from the
        // input; no matching key gives an empty map.
        return ImmutableMap.copyOf(Maps.filterKeys(scores, type -> type.getBenchmarkTestFamily() == family));
    }
}
