/*
 * Mutable bean for one test's validation: a JSON mapper can use the empty constructor, while code
 * can build one directly around a message array. The array is stored and returned as the same
 * reference, so a change to it is seen by every holder.
 */
package com.nornetec.choros.model.online.resultvalidation;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.choros.model.online.OnlineResult;
import com.nornetec.choros.model.online.proxycon.ValidationMessageItem;

/**
 * Validation of one test of a result. Messages may be null when there are none.
 */
public class TestValidationResult {

    private ValidationMessageItem[] messages;
    private OnlineResult onlineResult;
    private TestAndPresetType test;
    private BenchmarkRunStatus benchmarkRunStatus;

    public TestValidationResult() {
    }

    /**
     * Only the messages are set; test, run status and online result stay null until their setters
     * are called.
     */
    public TestValidationResult(ValidationMessageItem[] messages) {
        this.messages = messages;
    }

    public ValidationMessageItem[] getMessages() {
        return messages;
    }

    public OnlineResult getOnlineResult() {
        return onlineResult;
    }

    public void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }

    public TestAndPresetType getTest() {
        return test;
    }

    public void setTest(TestAndPresetType test) {
        this.test = test;
    }

    public BenchmarkRunStatus getBenchmarkRunStatus() {
        return benchmarkRunStatus;
    }

    public void setBenchmarkRunStatus(BenchmarkRunStatus benchmarkRunStatus) {
        this.benchmarkRunStatus = benchmarkRunStatus;
    }
}
