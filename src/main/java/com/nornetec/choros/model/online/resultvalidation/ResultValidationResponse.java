/*
 * Bean with getters only; results defaults to an empty immutable map, so a reply without results
 * reads as empty rather than null, but that default cannot be modified.
 */
package com.nornetec.choros.model.online.resultvalidation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Reply of the result validation service: the result's landing page and the validation of each
 * test, keyed by the test's short name.
 */
public class ResultValidationResponse {

    private String landingUri;
    private Map<String, TestValidationResult> results = ImmutableMap.of();

    public String getLandingUri() {
        return landingUri;
    }

    public Map<String, TestValidationResult> getResults() {
        return results;
    }
}
