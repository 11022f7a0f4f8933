/*
 * Static check that treats a null string the same as an empty one.
 */
package com.nornetec.arielle.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
