/*
 * Static helpers for command line arguments written as a prefix followed by a value. Both numeric
 * getters use getValue, which takes the first argument that starts with the prefix and trims the
 * rest, and both fall back to the default.
 */
package com.nornetec.choros.util;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

/**
 * Reads values from command line arguments.
 */
public final class ArgumentUtil {

    private ArgumentUtil() {
    }

    /**
     * The number after the prefix in the first argument that starts with it; the default when no
     * argument does or its value is not a number.
     */
    public static long getLongValue(String prefix, ImmutableList<String> arguments, long defaultValue) {
        final String value = getValue(prefix, arguments);
        try {
            // For example, prefix "--count=" with "--count= 12" yields 12, while "--count=x"
            // yields the default.
            return (value == null) ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntValue(String prefix, ImmutableList<String> arguments, int defaultValue) {
        final String value = getValue(prefix, arguments);
        try {
            return (value == null) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The whitespace-separated parts of a command line value.
     */
    public static String[] getCommandLineStringPair(String value) {
        // For example, " a   b " gives ["a", "b"], and an all-whitespace value gives an empty
        // array.
        return Splitter.onPattern("\\s+").trimResults().omitEmptyStrings().splitToList(value).toArray(new String[0]);
    }

    private static String getValue(String prefix, ImmutableList<String> arguments) {
        for (String argument : arguments) {
            if (argument.startsWith(prefix)) {
                // Matching is a plain startsWith, so the prefix "--a" also matches "--all=3".
                return argument.substring(prefix.length()).trim();
            }
        }
        return null;
    }
}
