/*
 * Lists every preset a test can have, with UNKNOWN first, plus ready-made preset sets that
 * families share.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

public enum Preset {
    UNKNOWN,
    DEFAULT,
    CUSTOM,
    PERFORMANCE,
    ENTRY,
    HIGH,
    EXTREME,
    ULTRA,
    UNLIMITED,
    ACCELERATED,
    CONVENTIONAL,
    ES_30,
    ES_31,
    ES_30_UNLIMITED,
    ES_31_UNLIMITED,
    ES_30_HDR,
    ES_31_HDR,
    ES_30_HDR_UNLIMITED,
    ES_31_HDR_UNLIMITED,
    DX_11,
    DX_11_UNLIMITED,
    METAL,
    METAL_UNLIMITED,
    VULKAN,
    VULKAN_UNLIMITED,
    PCMARK,
    DESKTOP,
    HMD,
    EXPERIENCE_DESKTOP,
    EXPERIENCE_HMD,
    SUST_QUICK,
    SUST_HOUR,
    SUST_DAY,
    SUST_WEEK;

    // The first element of each set is the default preset of the families that use it.
    public static final ImmutableSet<Preset> UNKNOWN_ONLY_SET = ImmutableSet.of(UNKNOWN);
    /**
     * ImmutableSet keeps insertion order. Iterating DEFAULT_CUSTOM yields DEFAULT then CUSTOM, so
     * the element listed first is always the one read first.
     */
    public static final ImmutableSet<Preset> DEFAULT_ONLY_SET = ImmutableSet.of(DEFAULT);
    public static final ImmutableSet<Preset> DEFAULT_CUSTOM = ImmutableSet.of(DEFAULT, CUSTOM);
    /**
     * ACC_CONV_CUSTOM and ACC_CONV share their first two members, so families using either start
     * with ACCELERATED.
     */
    public static final ImmutableSet<Preset> ACC_CONV_CUSTOM = ImmutableSet.of(ACCELERATED, CONVENTIONAL, CUSTOM);
    public static final ImmutableSet<Preset> ACC_CONV = ImmutableSet.of(ACCELERATED, CONVENTIONAL);
}
