/*
 * Maps DXGI rotation integers to an enum by ordinal index.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * Output rotation in the order of the DXGI_MODE_ROTATION constants (0 unspecified, 1 identity,
 * 2-4 rotated by 90, 180 and 270 degrees).
 */
public enum DisplayRotation {
    UNSPECIFIED, IDENTITY, ROTATE90, ROTATE180, ROTATE270;

    /**
     * Any constant outside 0..4 gives UNSPECIFIED.
     */
    public static DisplayRotation getByDxgiConstant(int constant) {
        // Each ordinal equals its constant, so 2 gives ROTATE90. Negative values and values of 5
        // or more fall back to UNSPECIFIED instead of throwing.
        return constant >= 0 && constant < values().length ? values()[constant] : UNSPECIFIED;
    }
}
