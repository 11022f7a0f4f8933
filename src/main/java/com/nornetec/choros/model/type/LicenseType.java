/*
 * License levels, each carrying one flag that isCompleteKey combines with the key's class.
 */
package com.nornetec.choros.model.type;

import com.nornetec.choros.model.license.LicenseClass;

/**
 * Declared from the lowest to the highest level: LicenseUtil, LicenseState and the product state
 * compare ordinals, so a constant declared later counts as more powerful.
 */
public enum LicenseType {
    BASIC(false),
    ADVANCED(true),
    ADVANCED_ICFT(false),
    ADVANCED_ICFTP(false),
    PROFESSIONAL(true),
    PROFESSIONAL_DATED(true),
    PROFESSIONAL_ALL(true),
    PROFESSIONAL_DATED_ALL(true),
    SITE(true),
    DEVELOPER(true);

    /**
     * Set per constant: true for ADVANCED and for PROFESSIONAL onward, false for BASIC and both
     * ICFT variants.
     */
    private final boolean completeApplicationKey;

    LicenseType(boolean completeApplicationKey) {
        this.completeApplicationKey = completeApplicationKey;
    }

    /**
     * An APPLICATION key of this type grants every test of the product; the ICFT variants grant
     * only the listed groups.
     */
    public boolean isCompleteKey(LicenseClass licenseClass) {
        // Both conditions must hold. PROFESSIONAL with an APPLICATION key gives true, PROFESSIONAL
        // with any other class gives false, and BASIC gives false for every class.
        return licenseClass == LicenseClass.APPLICATION && completeApplicationKey;
    }
}
