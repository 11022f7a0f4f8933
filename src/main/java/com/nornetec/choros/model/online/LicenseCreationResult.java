/*
 * Mutable bean filled from the key service's reply through its setters; all fields start null, so
 * a reply missing a field leaves it null rather than empty. Check the status before using the key,
 * since an ERROR reply carries an empty key.
 */
package com.nornetec.choros.model.online;

import com.nornetec.choros.model.license.LicenseClass;

/**
 * Reply of the key fetch service: a new key of the class, or an ERROR status and an empty key.
 */
public class LicenseCreationResult {

    private String licenseKey;
    private LicenseClass licenseClass;
    private LicenseCreationStatus status;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public LicenseClass getLicenseClass() {
        return licenseClass;
    }

    public void setLicenseClass(LicenseClass licenseClass) {
        this.licenseClass = licenseClass;
    }

    public LicenseCreationStatus getStatus() {
        return status;
    }

    public void setStatus(LicenseCreationStatus status) {
        this.status = status;
    }
}
