/*
 * Collects the outcome of validating an uploaded benchmark result: the result UUID, landing URL,
 * server response, online result and a per-test list of TestValidationResult entries. Entries come
 * from addResult. checkBenchmarkRunStatus then walks every workload result of the run and records
 * which tests errored or were cancelled. If no entries exist it builds placeholders for the
 * selected tests, and it finally stamps every entry with a BenchmarkRunStatus. Entries must be
 * added before that call, or placeholders are made in their place.
 */
package com.nornetec.choros.model.online.resultvalidation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.choros.model.online.OnlineResult;
import com.nornetec.choros.model.online.OnlineStatusType;
import com.nornetec.choros.model.online.proxycon.ValidationMessageItem;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultValidationResult{

    private final String resultUuid;
    private final String landingUrl;
    /**
     * Null until addResult or checkBenchmarkRunStatus creates it, so getResults can return null.
     */
    private List<TestValidationResult> results;
    private ResultValidationResponse resultValidationResponse;
    private final OnlineResult onlineResult;

    public ResultValidationResult(OnlineResult onlineResult,
                                  String resultUuid,
                                  String landingUrl,
                                  ResultValidationResponse resultValidationResponse
    ) {
        this.onlineResult = onlineResult;
        this.resultUuid = resultUuid;
        this.landingUrl = landingUrl;
        this.resultValidationResponse = resultValidationResponse;
    }

    /**
     * Both getters marked JsonIgnore keep the online result and server response out of JSON; the
     * UUID, landing URL and results are serialized.
     */
    @JsonIgnore
    public OnlineResult getOnlineResult() { return onlineResult; }

    @JsonIgnore
    public ResultValidationResponse getResultValidationResponse() { return resultValidationResponse; }

    public void setResultValidationResponse(ResultValidationResponse resultValidationResponse) {
        this.resultValidationResponse = resultValidationResponse;
    }

    public void addResult(TestValidationResult testValidationResult) {
        if(results == null) {
            results = new ArrayList<>();
        }
        results.add(testValidationResult);
    }

    public List<TestValidationResult> getResults() { return results; }

    public String getLandingUrl() { return landingUrl; }

    public String getResultUuid() { return resultUuid; }

    // Sets the benchmark run status of each test validation result from the workload results.
    public void checkBenchmarkRunStatus(BenchmarkRunState benchmarkRunState, OnlineStatusType onlineStatus) {
        // Keyed by test, so when several workload results map to the same test, the last one wins.
        Map<TestAndPresetType, WorkloadResult> errorResults = new HashMap<>();
        Map<TestAndPresetType, WorkloadResult> cancelResults = new HashMap<>();
        // Only the last non-empty warning and the last detailed error seen survive the loop.
        String warning = null;
        String detailedError = null;

        for(Workload workload : benchmarkRunState.getAllWorkloads()) {
            for (WorkloadResult result : workload.getResults()) {
                TestAndPresetType testAndPresetType = null;
                switch (result.getStatus()) {
                    case OK:
                        break;
                    case CANCEL:
                        // A cancelled result is matched by its primary item if present; otherwise
                        // by the first secondary item whose result type resolves to a test.
                        if(result.getPrimaryResultItem() != null) {
                            testAndPresetType = getTestAndPresetTypeByResultType(result.getPrimaryResultItem().getResultType());
                        } else if(result.getSecondaryResultItems() != null) {
                            for(WorkloadResultItem secondaryResultItem : result.getSecondaryResultItems()) {
                                testAndPresetType = getTestAndPresetTypeByResultType(secondaryResultItem.getResultType());
                                if(testAndPresetType != null) {
                                    break;
                                }
                            }
                        }
                        if(testAndPresetType != null) {
                            cancelResults.put(testAndPresetType, result);
                        }
                        break;
                    // Every status other than OK and CANCEL counts as an error, matched only
                    // through the primary item. An error without one maps to no test but can still
                    // supply detailedError.
                    default:
                        if(result.getPrimaryResultItem() != null) {
                            testAndPresetType = getTestAndPresetTypeByResultType(result.getPrimaryResultItem().getResultType());
                        }
                        if(testAndPresetType != null) {
                            errorResults.put(testAndPresetType, result);
                        }
                        // Detailed error text is captured only for the product checked here, so
                        // for other products placeholders can carry only the warning.
                        if(ApplicationData.getProduct() == Product.VRMARK) {
                            detailedError = result.getErrorMessage();
                        }
                }

                // getWarningMessage must not return null, since isEmpty would throw.
                if(!result.getWarningMessage().isEmpty()) {
                    warning = result.getWarningMessage();
                }
            }
        }

        // Generate dummy test validation results if needed
        if(results == null || results.size() == 0) {
            // Each selected test gets one placeholder. A detailed error wins over a warning, and
            // with neither the entry has no messages.
            results = new ArrayList<>();
            for(TestAndPresetType testAndPresetType : benchmarkRunState.getSelectedTestAndPresetTypes()) {
                TestValidationResult testValidationResult = null;
                if(detailedError != null) {
                    ValidationMessageItem messageItem =
                        new ValidationMessageItem(false, detailedError, Locale.ENGLISH, detailedError);
                    testValidationResult = new TestValidationResult(new ValidationMessageItem[]{messageItem});
                } else if(warning != null) {
                    ValidationMessageItem messageItem =
                        new ValidationMessageItem(false, warning, Locale.ENGLISH, warning);
                    testValidationResult = new TestValidationResult(new ValidationMessageItem[]{messageItem});
                } else {
                    testValidationResult = new TestValidationResult(null);
                }
                // A null onlineStatus defaults to OK with an empty message.
                if(onlineStatus != null) {
                    testValidationResult.setOnlineResult(new OnlineResult(onlineStatus, ""));
                } else {
                    testValidationResult.setOnlineResult(new OnlineResult(OnlineStatusType.OK, ""));
                }
                testValidationResult.setTest(testAndPresetType);
                results.add(testValidationResult);
            }
        }

        // Precedence is error, then cancelled, then the FARANDOLE family, then custom, else OK.
        // For example, a test found in both errorResults and cancelResults ends up ERROR. An entry
        // whose test is null and in neither map throws NullPointerException at the family check.
        for(TestValidationResult result : results) {
            TestAndPresetType testAndPresetType = result.getTest();
            if(errorResults.containsKey(testAndPresetType)) {
                // a test had Error
                result.setBenchmarkRunStatus(BenchmarkRunStatus.ERROR);
            } else if(cancelResults.containsKey(testAndPresetType)) {
                // a test had Cancelled
                result.setBenchmarkRunStatus(BenchmarkRunStatus.CANCELLED);
            } else if(testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.FARANDOLE) {
                // test was Feature test
                result.setBenchmarkRunStatus(BenchmarkRunStatus.FEATURE_TEST);
            } else if(testAndPresetType.isCustom()) {
                result.setBenchmarkRunStatus(BenchmarkRunStatus.CUSTOM);
            }
            else {
                result.setBenchmarkRunStatus(BenchmarkRunStatus.OK);
            }
        }
    }

    /**
     * Returns the first test registered for the result type. Any exception in the lookup,
     * including IndexOutOfBoundsException from get(0) on an empty collection, yields null, which
     * callers treat as no matching test.
     */
    private TestAndPresetType getTestAndPresetTypeByResultType(ResultType resultType) {
        TestAndPresetType testAndPresetType = null;
        try {
            ImmutableCollection<TestAndPresetType> testList = TestDb.getTestsByResultType(resultType);
            testAndPresetType = testList.asList().get(0);
        } catch (Exception e) {
            // No test found for the result type
        }
        return testAndPresetType;
    }

}
