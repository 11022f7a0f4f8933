/*
 * Each flag is a fixed constant. Memory and version flags encode their values in the constant
 * name, and the query methods read them back with string tests instead of stored fields.
 */
package com.nornetec.arielle.productdb;

/**
 * Requirements and hints of a test a DLC provides. Memory flags carry their GB count in the name
 * (VRAM_1_5_GB is 1.5 GB), version flags the DLC version they need (VERSION_1_0 needs 1.0).
 */
public enum DlcProvidedTestFlag {
    RECOMMENDED,
    NOT_RECOMMENDED,
    DEFAULT_RECOMMENDED,
    RECOMMENDED_STRESS_TEST,
    NO_RESULT,
    ARM,
    BASIC_LICENSE,
    ADVANCED_LICENSE,
    PROFESSIONAL_LICENSE,
    DEVELOPER_LICENSE,
    DX_FEATURE_LEVEL_12,
    DX_FEATURE_LEVEL_11,
    DX_FEATURE_LEVEL_10,
    DX_FEATURE_LEVEL_9,
    DX_API_LEVEL_12,
    DXR,
    WINDOWS_10,
    BITNESS_64,
    BITNESS_64_OR_ARM,
    NOT_HASWELL,
    NOT_IVY_BRIDGE,
    GSYNC_DISABLED,
    FREESYNC_DISABLED,
    VSYNC_DISABLED,
    SSE_41,
    SSSE3,
    VRAM_1_GB,
    VRAM_1_5_GB,
    VRAM_4_GB,
    RAM_2_GB,
    VERSION_1_0;

    private static final String GB_SUFFIX = "_GB";

    public boolean isVramFlag() {
        // The VRAM and RAM tests can't both match one name, because a name starting with "VRAM_"
        // does not start with "RAM_". A name needs both the prefix and the _GB suffix.
        return name().startsWith("VRAM_") && name().endsWith(GB_SUFFIX);
    }

    public boolean isRamFlag() {
        return name().startsWith("RAM_") && name().endsWith(GB_SUFFIX);
    }

    public boolean isDxrFlag() {
        return this == DXR;
    }

    public boolean isVersionFlag() {
        return name().startsWith("VERSION_");
    }

    /**
     * The GB count of a VRAM or RAM flag; 0 for the other flags.
     */
    public double getGBCount() {
        if (!isVramFlag() && !isRamFlag()) {
            return 0.0;
        }
        // Takes the text between the first underscore and the suffix, then turns inner underscores
        // into a decimal point. VRAM_1_5_GB gives "1_5" and then 1.5; RAM_2_GB gives "2" and then
        // 2.0.
        String count = name().substring(name().indexOf('_') + 1, name().length() - GB_SUFFIX.length());
        return Double.parseDouble(count.replace('_', '.'));
    }

    public boolean isLicenseFlag() {
        return this == BASIC_LICENSE || this == ADVANCED_LICENSE || this == PROFESSIONAL_LICENSE || this == DEVELOPER_LICENSE;
    }
}
