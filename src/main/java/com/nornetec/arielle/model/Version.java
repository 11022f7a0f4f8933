/*
 * Represents a version as an int array of dotted components plus a flavour string. Parsing happens
 * once, in the String constructor. The getters, comparison and formatting all read components
 * through component(), which treats missing positions as 0, so 1.2 and 1.2.0 compare, equal and
 * hash alike. The flavour counts in equals and getBitness but not in ordering. toString is the
 * Jackson form, and it writes text that the String constructor reads back.
 */
package com.nornetec.arielle.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Locale;

/**
 * A dotted version with an optional flavour, e.g. "1.2.3 s64". Parsing is lenient: components that
 * are not numbers count as 0 and a blank string gives an empty, invalid version.
 */
public class Version {

    public enum Bitness {
        BIT32, BIT64, ARM, UNKNOWN
    }

    public enum Platform {
        WINDOWS_DESKTOP("win"), LINUX("linux"), OSX("osx");

        private final String shortName;

        Platform(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }

        public static Platform currentPlatform() {
            // Any OS name that, lower-cased, starts with neither windows nor mac counts as LINUX,
            // including a missing os.name property.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.startsWith("windows")) {
                return WINDOWS_DESKTOP;
            }
            return os.startsWith("mac") ? OSX : LINUX;
        }
    }

    private final int[] components;
    private final String flavor;

    @JsonCreator
    public Version(String version) {
        // Only the first run of whitespace splits, so 1.2.3 s64 bit gives the numbers 1.2.3 and
        // the flavour s64 bit; a null or blank string leaves no numbers and an empty flavour.
        String[] tokens = version == null ? new String[0] : version.trim().split("\\s+", 2);
        String numbers = tokens.length > 0 ? tokens[0] : "";
        this.components = numbers.isEmpty() ? new int[0]
                : Arrays.stream(numbers.split("\\.")).mapToInt(Version::parseComponent).toArray();
        this.flavor = tokens.length > 1 ? tokens[1].trim() : "";
    }

    public Version(int... components) {
        // The array is cloned, so later writes by the caller do not change this version.
        this.components = components.clone();
        this.flavor = "";
    }

    private Version(int[] components, String flavor) {
        // Stores the array as given; getWithoutFlavor shares it, and no method of Version writes
        // to the array.
        this.components = components;
        this.flavor = flavor;
    }

    private static int parseComponent(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int component(int index) {
        return index < components.length ? components[index] : 0;
    }

    public int getMajor() {
        return component(0);
    }

    public int getMinor() {
        return component(1);
    }

    public int getBuildNumber() {
        return component(2);
    }

    public String getVersionString() {
        return getVersionString(components.length);
    }

    /**
     * The first componentCount components, padded with zeros.
     */
    public String getVersionString(int componentCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < componentCount; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(component(i));
        }
        return sb.toString();
    }

    public Version getWithoutFlavor() {
        return new Version(components, "");
    }

    /**
     * All-zero or empty versions stand for "no version".
     */
    public boolean isValid() {
        // True when any component is non-zero; 0.0.0 and an empty version are invalid whatever the
        // flavour.
        return Arrays.stream(components).anyMatch(c -> c != 0);
    }

    public Bitness getBitness() {
        String f = flavor.toUpperCase(Locale.ROOT);
        // ARM is tested first, so a flavour such as arm64 gives ARM, not BIT64; matching ignores
        // case.
        if (f.contains("ARM")) {
            return Bitness.ARM;
        } else if (f.contains("64")) {
            return Bitness.BIT64;
        } else if (f.contains("32")) {
            return Bitness.BIT32;
        }
        return Bitness.UNKNOWN;
    }

    public boolean isGreaterThan(Version other) {
        return compare(other) > 0;
    }

    public boolean isGreaterThanOrEquals(Version other) {
        return compare(other) >= 0;
    }

    private int compare(Version other) {
        // Compares up to the longer length with zero padding and numerically, so 1.2 equals 1.2.0,
        // and 1.10 is greater than 1.9.
        int length = Math.max(components.length, other.components.length);
        for (int i = 0; i < length; i++) {
            int c = Integer.compare(component(i), other.component(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equal components alone are not enough: 1.0 s64 and 1.0 are unequal, although neither is
        // greater than the other.
        return o instanceof Version && compare((Version) o) == 0 && flavor.equals(((Version) o).flavor);
    }

    @Override
    public int hashCode() {
        // Trailing zero components do not change the version.
        int length = components.length;
        while (length > 0 && components[length - 1] == 0) {
            length--;
        }
        // Hashing the trimmed array keeps hashCode consistent with equals, so 1.2 and 1.2.0 get
        // the same hash.
        return 31 * Arrays.hashCode(Arrays.copyOf(components, length)) + flavor.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        // The flavour follows after one space, which matches where the String constructor splits.
        return flavor.isEmpty() ? getVersionString() : getVersionString() + " " + flavor;
    }
}
