/*
 * Static string helper; only the first char changes, so "hELLO" gives "HELLO" and the rest keeps
 * its case.
 */
package com.nornetec.arielle.util;

public final class WordUtils {
    private WordUtils() {
    }

    /**
     * Upper-cases the first character; null and "" come back as they are.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
