/*
 * A callback contract with one method, which receives the API context of a submission together
 * with its validation result.
 */
package com.nornetec.choros.service;

import com.nornetec.choros.model.ApiContext;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;

/**
 * Receives the outcome of an asynchronous result submission.
 */
public interface ResultValidationListener {

    void resultValidated(ApiContext apiContext, ResultValidationResult validationResult);
}
