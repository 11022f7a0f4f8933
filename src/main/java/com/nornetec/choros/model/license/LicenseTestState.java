/*
 * Immutable record of a test family's license coverage, serialized with the UI's license type
 * under "licenseType" in place of the internal one. The JSON shows getBenchmarkTestFamily,
 * getDlcName and getUiLicenseType, while code can still reach the internal type through
 * getLicenseType.
 */
package com.nornetec.choros.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.choros.model.type.LicenseType;
import com.nornetec.choros.util.LicenseUtil;

/**
 * The license type that covers one test family, and the DLC the test comes in.
 */
public class LicenseTestState {

    private final BenchmarkTestFamily benchmarkTestFamily;
    private final String dlcName;
    private final LicenseType licenseType;

    public LicenseTestState(BenchmarkTestFamily benchmarkTestFamily, String dlcName, LicenseType licenseType) {
        this.benchmarkTestFamily = benchmarkTestFamily;
        this.dlcName = dlcName;
        this.licenseType = licenseType;
    }

    public BenchmarkTestFamily getBenchmarkTestFamily() {
        return benchmarkTestFamily;
    }

    public String getDlcName() {
        return dlcName;
    }

    /**
     * Hidden from JSON like LicenseKeyState's: "licenseType" carries the UI mapping.
     */
    @JsonIgnore
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @JsonProperty("licenseType")
    public LicenseType getUiLicenseType() {
        // Mapped on every call through LicenseUtil, so the JSON follows the current mapping rather
        // than a value stored at construction.
        return LicenseUtil.getUiType(licenseType);
    }
}
