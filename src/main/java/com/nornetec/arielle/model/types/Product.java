/*
 * Lists the products, each with a short name derived from its constant unless one is given, plus
 * ready-made product sets. getName returns the constant name itself, and getExeName appends ".exe"
 * to it.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;

/**
 * The products a test or result belongs to. Names are derived from the constants; only the
 * short name of DM is fixed, since DLC names are built from it.
 */
public enum Product {
    UNKNOWN,
    TEST,
    SYSTEM_INFO,
    PCMARK_05,
    PCMARK_VANTAGE,
    PCMARK_7,
    PCMARK_8,
    PCMARK_E,
    PCMARK_10,
    PCMARK_ANDROID,
    DM("3dm"),
    DM_03,
    DM_05,
    DM_06,
    DM_VANTAGE,
    DM_11,
    VRMARK,
    VRMARK_LATENCY,
    SERVERMARK_VDI,
    SERVERMARK_MT;

    /**
     * Each set is immutable and iterates in the order listed; DM_PRODUCTS, for example, yields DM
     * before the numbered DM_ constants.
     */
    public static final ImmutableSet<Product> PCMA_ONLY_SET = ImmutableSet.of(PCMARK_ANDROID);
    public static final ImmutableSet<Product> PCM8_ONLY_SET = ImmutableSet.of(PCMARK_8);
    public static final ImmutableSet<Product> PCM10_ONLY_SET = ImmutableSet.of(PCMARK_10);
    public static final ImmutableSet<Product> PCM10_DM_SET = ImmutableSet.of(PCMARK_10, DM);
    public static final ImmutableSet<Product> SERVERMARK_ONLY_SET = ImmutableSet.of(SERVERMARK_VDI, SERVERMARK_MT);
    public static final ImmutableSet<Product> DM_WINDOWS_ONLY_SET = ImmutableSet.of(DM);
    public static final ImmutableSet<Product> DM_ALL_PLATFORMS_SET = ImmutableSet.of(DM);
    public static final ImmutableSet<Product> DM_MOBILE_PLATFORMS_SET = ImmutableSet.of(DM);
    public static final ImmutableSet<Product> DM_VRM_SET = ImmutableSet.of(DM, VRMARK);
    public static final ImmutableSet<Product> VRM_MOBILE_SET = ImmutableSet.of(VRMARK);
    public static final ImmutableSet<Product> DM_PRODUCTS = ImmutableSet.of(DM, DM_03, DM_05, DM_06, DM_VANTAGE, DM_11);

    private final String shortName;

    Product() {
        // Lower-cased with Locale.ROOT and underscores removed, so PCMARK_10 gives "pcmark10" and
        // DM_03 gives "dm03".
        this.shortName = name().toLowerCase(Locale.ROOT).replace("_", "");
    }

    Product(String shortName) {
        // Used only by DM, whose short name is "3dm" instead of the derived "dm".
        this.shortName = shortName;
    }

    /**
     * Display and folder name.
     */
    public String getName() {
        // Returns the constant name unchanged, such as "PCMARK_10", not the short name.
        return name();
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The product's program file in its install folder.
     */
    public String getExeName() {
        // Built from the constant name, so PCMARK_10 gives "PCMARK_10.exe".
        return getName() + ".exe";
    }
}
