/*
 * Mutable bean whose string fields start empty rather than null, so callers can compare them
 * without null checks even when a reply leaves them unset; valid starts false and onlineResult
 * null.
 */
package com.nornetec.choros.model.online;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Outcome of a license activation, filled from the license server's reply by ParserUtil. Not
 * valid until a reply says so. The message is one of the LicenseKeyService VALIDATION_MESSAGE_*
 * keys.
 */
public class LicenseValidationResult {

    private boolean valid;
    private String message = "";
    private String licenseType = "";
    private String expirationDate = "";
    private OnlineResult onlineResult;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The setters accept null, which would undo the empty-string default for that field.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The server's internal license type code, one of the LicenseKeyService TYPE_* values.
     */
    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * yyyyMMdd, empty when the license does not expire.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Excluded from the JSON, so serialized results carry only the activation fields while code
     * can still read it.
     */
    @JsonIgnore
    public OnlineResult getOnlineResult() {
        return onlineResult;
    }

    public void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }
}
