/*
 * Holds the state of one license key for Jackson serialization. It stores the license class, type,
 * key, message, expiry date and problem key. Three getters reshape values for the UI: the license
 * type goes out through LicenseUtil.getUiType, the expiry date is reformatted from yyyyMMdd
 * through DateUtil, and the DLC name is read from the license class.
 */
package com.nornetec.choros.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.DateUtil;
import com.nornetec.choros.util.LicenseUtil;

public class LicenseKeyState {

    private final LicenseClass licenseClass;
    private final LicenseType licenseType;
    private final String key;
    private final String message;
    private final String expiringDate;
    private final String problemKey;

    public LicenseKeyState(
        LicenseClass licenseClass,
        LicenseType licenseType,
        String key,
        String message,
        String expiringDate,
        String problemKey
    ) {
        this.licenseClass = licenseClass;
        this.licenseType = licenseType;
        this.key = key;
        this.message = message;
        this.expiringDate = expiringDate;
        this.problemKey = problemKey;
    }

    /**
     * This form sets problemKey to an empty string, so getProblemKey never returns null through
     * this constructor.
     */
    public LicenseKeyState(LicenseClass licenseClass, LicenseType licenseType, String key, String message, String expiringDate) {
        this(licenseClass, licenseType, key, message, expiringDate, "");
    }

    public LicenseClass getLicenseClass() {
        return licenseClass;
    }

    /**
     * The raw type is hidden from JSON because getUiLicenseType publishes under the same property
     * name licenseType, so serialized output carries the UI-mapped type.
     */
    @JsonIgnore
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @JsonProperty("licenseType")
    public LicenseType getUiLicenseType() {
        return LicenseUtil.getUiType(licenseType);
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    /**
     * expiringDate is read as yyyyMMdd text and serialized under the property name date.
     */
    public String getDate() {
        return DateUtil.getUiDate(expiringDate, "yyyyMMdd");
    }

    /**
     * Reads through licenseClass, so a null class throws NullPointerException here.
     */
    public String getDlcName() {
        return licenseClass.getDlcName();
    }

    public String getProblemKey() {
        return problemKey;
    }

}
