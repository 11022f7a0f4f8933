/*
 * Packs the five arguments into a fresh private array in argument order, so each instance owns its
 * flags and no caller can change them.
 */
package com.nornetec.choros.model.license;

/**
 * The five flags LicenseUtil defines for a product, license type and class. Callers only build
 * it; the flags keep the order of the constructor arguments.
 */
public class LicenseData {

    private final boolean[] flags;

    public LicenseData(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        this.flags = new boolean[]{first, second, third, fourth, fifth};
    }
}
