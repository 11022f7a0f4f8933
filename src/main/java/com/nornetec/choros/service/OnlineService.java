package com.nornetec.choros.service;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.choros.model.ApiContext;
import com.nornetec.choros.model.online.LicenseCreationResult;
import com.nornetec.choros.model.online.LicenseValidationResult;
import com.nornetec.choros.model.online.UrlParameter;
import com.nornetec.choros.model.online.VersionCheckResult;
import com.nornetec.choros.model.online.resultvalidation.ResultValidationResult;

import java.io.InputStream;
import java.util.List;

public interface OnlineService {

    /**
     * The outcome goes to listener rather than being returned; use submitResultSynchronized when
     * the caller needs the result directly.
     */
    void submitResult(InputStream resultStream, List<UrlParameter> params, ResultValidationListener listener,
                      ApiContext apiContext);

    ResultValidationResult submitResultSynchronized(InputStream inputStream, List<UrlParameter> parameters);

    ResultValidationResult validateResult(List<UrlParameter> params);

    /**
     * Opens an url in user web browser
     * @param url The given url
     * @return true if the url was opened, false otherwise
     */
    boolean openUrl(String url);

    /**
     * Unlike the product/email overload below, the caller supplies the request parameters itself.
     */
    LicenseValidationResult validateKey(String licenseKey, List<UrlParameter> params);

    /**
     * Checks if the given email / license key combination is valid for the given product type.
     * @param productType The given product type
     * @param licenseKey  The given license key
     * @param email       The email to use
     * @return Whether the given email / license key combination is valid for the given product type.
     */
    LicenseValidationResult validateKey(Product productType, String licenseKey, String email);

    VersionCheckResult checkApplicationUpdate(List<UrlParameter> params);

    LicenseCreationResult getTimeSpyKey(String appName);
    
    LicenseCreationResult getPortRoyalKey(String appName);
}
