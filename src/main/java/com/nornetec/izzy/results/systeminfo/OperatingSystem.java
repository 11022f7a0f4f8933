/*
 * Holds one operating system description for JSON: a display specification, the parsed version,
 * the bitness and a classified OperatingSystemVersion. The three-argument constructor builds the
 * specification from name, bitness label and version string. It classifies the system only when
 * the lower-cased name contains "win", and any other name gets UNKNOWN. Windows names are split on
 * "server" and then looked up by major and minor version. The one-argument constructor sets only
 * the specification, leaving version, osVersion and bitness null.
 */
package com.nornetec.izzy.results.systeminfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Version.Bitness;

import java.util.Locale;

import static com.nornetec.arielle.model.Version.Bitness.BIT32;
import static com.nornetec.arielle.model.Version.Bitness.BIT64;

public class OperatingSystem {

    /**
     * The three-argument constructor only yields WINDOWS_* values or UNKNOWN; LINUX and the OSX
     * constants reach an instance only through setOsVersion or deserialization.
     */
    public enum OperatingSystemVersion {
        WINDOWS_TOO_NEW,
        WINDOWS_10,
        WINDOWS_8_1,
        WINDOWS_8,
        WINDOWS_7,
        WINDOWS_VISTA,
        WINDOWS_TOO_OLD,
        WINDOWS_SERVER_TOO_NEW,
        WINDOWS_SERVER_2012_R2,
        WINDOWS_SERVER_2012,
        WINDOWS_SERVER_2008_R2,
        WINDOWS_SERVER_2008,
        WINDOWS_SERVER_2003,
        WINDOWS_SERVER_TOO_OLD,
        WINDOWS_UNKNOWN,
        LINUX,
        OSX_TOO_NEW,
        OSX_10_10,
        OSX_10_9,
        OSX_10_8,
        OSX_10_7,
        OSX_TOO_OLD,
        UNKNOWN
    }

    private Version version;
    private OperatingSystemVersion osVersion;
    private Bitness osBitness;
    /**
     * Free display text; for example name "Windows" with BIT64 becomes "Windows 64-bit (" plus the
     * version string plus ")".
     */
    private String specification;

    // JSON serialization requires constructor
    @SuppressWarnings("unused")
    public OperatingSystem() {
    }

    public OperatingSystem(String osName) {
        this.specification = osName;
    }

    public OperatingSystem(String osName, Version version, Bitness bitness) {
        // Any bitness other than BIT64 or BIT32 gives an empty label, which leaves two spaces
        // between the name and the parenthesis.
        String bitnessString = bitness == BIT64 ? "64-bit" : (bitness == BIT32 ? "32-bit" : "");
        this.specification = osName + " " + bitnessString + " (" + version.getVersionString() + ")";
        // Locale.ROOT keeps the "win" and "server" matches independent of the default locale,
        // whose case rules can change letters such as i.
        final String os = osName.toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            osVersion = getWindowsVersion(os, version);
        } else {
            osVersion = OperatingSystemVersion.UNKNOWN;
        }
        this.osBitness = bitness;
        this.version = version;
    }

    // JSON serialization
    public Version getVersion() {
        return version;
    }

    // JSON deserialization
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setVersion(Version version) {
        this.version = version;
    }

    // JSON serialization
    @SuppressWarnings("unused")
    public OperatingSystemVersion getOsVersion() {
        return osVersion;
    }

    // JSON deserialization
    @SuppressWarnings("unused")
    public void setOsVersion(OperatingSystemVersion osVersion) {
        this.osVersion = osVersion;
    }

    // JSON serialization
    @SuppressWarnings("unused")
    public Bitness getOsBitness() {
        return osBitness;
    }

    // JSON deserialization
    @SuppressWarnings("unused")
    public void setOsBitness(Bitness osBitness) {
        this.osBitness = osBitness;
    }

    // JSON serialization
    @SuppressWarnings("unused")
    public String getSpecification() {
        return specification;
    }

    // JSON deserialization
    @SuppressWarnings("unused")
    public void setSpecification(String specification) {
        this.specification = specification;
    }

    // The value is intentionally ignored
    public void setOsFullVersion(String doNotUse) {
    }

    @JsonIgnore
    public String getOsFullVersion() {
        // Version is null after the one-argument or no-argument constructor, and then the full
        // version is an empty string rather than null.
        if (version != null) {
            return version.getVersionString();
        } else {
            return "";
        }
    }

    @SuppressWarnings("WeakerAccess")
    private OperatingSystemVersion getWindowsVersion(String os, Version version) {
        // Matching uses the lower-cased name, so "Windows Server" and "WINDOWS SERVER" both take
        // the server table, and every other "win" name takes the desktop table.
        if (os.contains("server")) {
            return getWindowsServerVersion(version);
        } else {
            return getWindowsDesktopVersion(version);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private OperatingSystemVersion getWindowsServerVersion(Version version) {
        // Majors 0 to 4 are too old, 5.2 is 2003, and 6.0 to 6.3 map to 2008 through 2012 R2.
        // Other 5.x gives WINDOWS_SERVER_TOO_OLD; 6.4 and above, and any other major, give
        // WINDOWS_SERVER_TOO_NEW.
        switch (version.getMajor()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return OperatingSystemVersion.WINDOWS_SERVER_TOO_OLD;
            case 5:
                switch (version.getMinor()) {
                    case 2:
                        return OperatingSystemVersion.WINDOWS_SERVER_2003;
                    default:
                        return OperatingSystemVersion.WINDOWS_SERVER_TOO_OLD;
                }
            case 6:
                switch (version.getMinor()) {
                    case 0:
                        return OperatingSystemVersion.WINDOWS_SERVER_2008;
                    case 1:
                        return OperatingSystemVersion.WINDOWS_SERVER_2008_R2;
                    case 2:
                        return OperatingSystemVersion.WINDOWS_SERVER_2012;
                    case 3:
                        return OperatingSystemVersion.WINDOWS_SERVER_2012_R2;
                    default:
                        return OperatingSystemVersion.WINDOWS_SERVER_TOO_NEW;
                }
            default:
                return OperatingSystemVersion.WINDOWS_SERVER_TOO_NEW;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private OperatingSystemVersion getWindowsDesktopVersion(Version version) {
        // Majors 0 to 5 are too old, 6 is split by minor, 7, 8 and 10 all count as Windows 10, and
        // 9, anything above 10 and negative majors fall to WINDOWS_TOO_NEW.
        switch (version.getMajor()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return OperatingSystemVersion.WINDOWS_TOO_OLD;
            case 6:
                switch (version.getMinor()) {
                    case 0:
                        return OperatingSystemVersion.WINDOWS_VISTA;
                    case 1:
                        return OperatingSystemVersion.WINDOWS_7;
                    case 2:
                        return OperatingSystemVersion.WINDOWS_8;
                    case 3:
                        // 6.3 with a build above 9700 is treated as Windows 10
                        return version.getBuildNumber() > 9700
                                ? OperatingSystemVersion.WINDOWS_10
                                : OperatingSystemVersion.WINDOWS_8_1;
                    // Minor 4 and above under major 6 gives WINDOWS_UNKNOWN here, whereas the
                    // server table gives TOO_NEW for the same case.
                    default:
                        return OperatingSystemVersion.WINDOWS_UNKNOWN;
                }
            case 7:
            case 8:
            case 10:
                return OperatingSystemVersion.WINDOWS_10;
            default:
                return OperatingSystemVersion.WINDOWS_TOO_NEW;
        }
    }

}
