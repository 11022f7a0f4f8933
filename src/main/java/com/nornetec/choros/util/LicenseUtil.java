/*
 * Maps benchmark products, license classes and license types to what a license grants.
 * getHandledTests picks the benchmark test families a key of a given product, class and type
 * covers, and getDlcNameForTest turns each family into a DLC name through a map built once when
 * the class loads. getLicenseDatas goes over the license classes a product has and calls
 * getLicenseData for each. getLicenseData handles BASIC and DEVELOPER the same for every product,
 * otherwise dispatches to a per-product table, and throws when a combination has no entry.
 * getUiType and getScrambledMessage prepare values for display.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.license.LicenseData;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.CLOUD_GATE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FARANDOLE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FIRE_STRIKE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.NIGHT_RAID;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PCM10_BENCHMARK;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PORT_ROYAL;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.SKY_DIVER;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.SKY_DIVER_STRESS_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.SLING_SHOT;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.TIME_SPY;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.TIME_SPY_STRESS_TEST;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.VR_PERFORMANCE;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.VR_PERFORMANCE_BLUE_ROOM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.VR_PERFORMANCE_ORANGE_ROOM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.VR_TEASER;
import static com.nornetec.choros.model.type.LicenseType.ADVANCED;
import static com.nornetec.choros.model.type.LicenseType.ADVANCED_ICFT;
import static com.nornetec.choros.model.type.LicenseType.ADVANCED_ICFTP;
import static com.nornetec.choros.model.type.LicenseType.PROFESSIONAL;
import static com.nornetec.choros.model.type.LicenseType.PROFESSIONAL_ALL;
import static com.nornetec.choros.model.type.LicenseType.PROFESSIONAL_DATED;
import static com.nornetec.choros.model.type.LicenseType.PROFESSIONAL_DATED_ALL;

/**
 * All members are static; the only state is the lists and the map, built when the class loads and
 * not reassigned in this class.
 */
public class LicenseUtil {

    /**
     * Test families a complete APPLICATION-class key for Product.DM covers: the 10 ICF families
     * plus TIME_SPY and the Night Raid and Port Royal families, 15 entries in all.
     */
    private static final ImmutableList<BenchmarkTestFamily> ALL_3DMARK_TESTS = ImmutableList.of(
            ICE_STORM,
            CLOUD_GATE,
            FIRE_STRIKE,
            SKY_DIVER,
            TIME_SPY,
            BenchmarkTestFamily.FARANDOLE,
            BenchmarkTestFamily.SLING_SHOT,
            BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST,
            BenchmarkTestFamily.SKY_DIVER_STRESS_TEST,
            BenchmarkTestFamily.VR_PERFORMANCE,
            BenchmarkTestFamily.VR_TEASER,
            BenchmarkTestFamily.NIGHT_RAID,
            BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST,
            BenchmarkTestFamily.PORT_ROYAL,
            BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST
    );
    /**
     * Base set for APPLICATION-class keys of Product.DM that are not complete; ADVANCED_ICFT and
     * ADVANCED_ICFTP append TIME_SPY_TESTS and PORT_ROYAL_TESTS to it.
     */
    private static final ImmutableList<BenchmarkTestFamily> ALL_ICF_TESTS = ImmutableList.of(
            ICE_STORM,
            CLOUD_GATE,
            FIRE_STRIKE,
            SKY_DIVER,
            BenchmarkTestFamily.FARANDOLE,
            BenchmarkTestFamily.SLING_SHOT,
            BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST,
            BenchmarkTestFamily.SKY_DIVER_STRESS_TEST,
            BenchmarkTestFamily.VR_PERFORMANCE,
            BenchmarkTestFamily.VR_TEASER
    );
    /**
     * Returned alone for the TIME_SPY license class, and appended to the ICF list for
     * ADVANCED_ICFT and ADVANCED_ICFTP.
     */
    private static final ImmutableList<BenchmarkTestFamily> TIME_SPY_TESTS = ImmutableList.of(
            TIME_SPY,
            BenchmarkTestFamily.TIME_SPY_STRESS_TEST,
            BenchmarkTestFamily.NIGHT_RAID,
            BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST
    );
    /**
     * Returned alone for the PORT_ROYAL license class, and appended only for ADVANCED_ICFTP.
     */
    private static final ImmutableList<BenchmarkTestFamily> PORT_ROYAL_TESTS = ImmutableList.of(
            BenchmarkTestFamily.PORT_ROYAL,
            BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST
    );
    private static final ImmutableList<BenchmarkTestFamily> ALL_VRMARK_TESTS = ImmutableList.of(
            BenchmarkTestFamily.VR_PERFORMANCE_ORANGE_ROOM,
            BenchmarkTestFamily.VR_PERFORMANCE_BLUE_ROOM
    );
    private static final ImmutableList<BenchmarkTestFamily> ALL_PCMARK10_TESTS = ImmutableList.of(
            BenchmarkTestFamily.PCM10_BENCHMARK
    );
    /**
     * Shared result for every product and class pairing getHandledTests does not match, so callers
     * get an empty list rather than null.
     */
    private static final ImmutableList<BenchmarkTestFamily> EMPTY_TESTS = ImmutableList.of();

    private static ImmutableMap<BenchmarkTestFamily, String> TEST_DLC_NAMES = createTestDlcNamesForProduct();

    /**
     * Throws a RuntimeException naming the family when it has no entry. Because
     * ImmutableMap.containsKey returns false for null, a null family also ends in that exception
     * rather than a null result.
     */
    public static String getDlcNameForTest(BenchmarkTestFamily testFamily) {
        if (TEST_DLC_NAMES.containsKey(testFamily)) {
            return TEST_DLC_NAMES.get(testFamily);
        }

        throw new RuntimeException("Test -> DLC mapping is not initialized correctly, missing value " + testFamily);
    }

    /**
     * Several families share one name: each stress test maps to the same name as its base test
     * (FIRE_STRIKE_STRESS_TEST and FIRE_STRIKE both give fire-strike-test), and both
     * VR_PERFORMANCE rooms give vrmark-performance-test. ImmutableMap.Builder.build throws on a
     * duplicate key, so each family may be put only once.
     */
    private static ImmutableMap<BenchmarkTestFamily, String> createTestDlcNamesForProduct() {
        ImmutableMap.Builder<BenchmarkTestFamily, String> builder = ImmutableMap.builder();
        builder.put(VR_PERFORMANCE_BLUE_ROOM, "vrmark-performance-test");
        builder.put(VR_PERFORMANCE_ORANGE_ROOM, "vrmark-performance-test");
        builder.put(PCM10_BENCHMARK, "pcm-10-default");
        builder.put(ICE_STORM, "ice-storm-test");
        builder.put(CLOUD_GATE, "cloud-gate-test");
        builder.put(FIRE_STRIKE, "fire-strike-test");
        builder.put(SKY_DIVER, "sky-diver-test");
        builder.put(FARANDOLE, "api-overhead-test");
        builder.put(VR_TEASER, "vr-teaser");
        builder.put(VR_PERFORMANCE, "vr-performance");
        builder.put(TIME_SPY, "time-spy-test");
        builder.put(SLING_SHOT, "sling-shot-test");
        builder.put(TIME_SPY_STRESS_TEST, "time-spy-test");
        builder.put(FIRE_STRIKE_STRESS_TEST, "fire-strike-test");
        builder.put(SKY_DIVER_STRESS_TEST, "sky-diver-test");
        builder.put(NIGHT_RAID, "night-raid-test");
        builder.put(NIGHT_RAID_STRESS_TEST, "night-raid-test");
        builder.put(PORT_ROYAL, "port-royal-test");
        builder.put(PORT_ROYAL_STRESS_TEST, "port-royal-test");
        return builder.build();
    }

    /**
     * Product and class choose the branch. The license type is read only for the APPLICATION class
     * of Product.DM, so licenseType may be null elsewhere but not there, since isCompleteKey is
     * called on it.
     */
    public static ImmutableList<BenchmarkTestFamily> getHandledTests(Product product, LicenseClass licenseClass, LicenseType licenseType) {
        if (product == Product.DM) {
            // For 3dmark, the possible results depend on the license class. 3dmark license keys can
            // be of "license class" APPLICATION (contains the application tests), TIME_SPY (contains
            // DX12 tests) or PORT_ROYAL
            if (licenseClass == LicenseClass.TIME_SPY) {
                return TIME_SPY_TESTS;
            } else if (licenseClass == LicenseClass.PORT_ROYAL) {
                return PORT_ROYAL_TESTS;
            } else if (licenseClass == LicenseClass.APPLICATION) {
                // isCompleteKey is checked first, so a type it accepts gets ALL_3DMARK_TESTS even
                // when it is ADVANCED_ICFT or ADVANCED_ICFTP.
                if (licenseType.isCompleteKey(licenseClass)) {
                    return ALL_3DMARK_TESTS;
                } else {
                    // A new list is built on every call: 10 ICF tests plus 4 Time Spy tests plus 2
                    // Port Royal tests give 16 entries, in that order.
                    if (licenseType == LicenseType.ADVANCED_ICFTP) {
                        // Advanced key with Time Spy and Port Royal tests added
                        return ImmutableList.<BenchmarkTestFamily>builder().addAll(ALL_ICF_TESTS).addAll(TIME_SPY_TESTS).addAll(PORT_ROYAL_TESTS).build();
                    }
                    // 10 ICF tests plus 4 Time Spy tests give 14 entries.
                    if (licenseType == LicenseType.ADVANCED_ICFT) {
                        // Advanced key with Time Spy tests added
                        return ImmutableList.<BenchmarkTestFamily>builder().addAll(ALL_ICF_TESTS).addAll(TIME_SPY_TESTS).build();
                    }
                    // Any other incomplete type, for example ADVANCED, gets the 10 ICF tests
                    // alone.
                    return ALL_ICF_TESTS;
                }
            }
        } else if (product == Product.VRMARK) {
            if (licenseClass == LicenseClass.APPLICATION) {
                return ALL_VRMARK_TESTS;
            }
        } else if (product == Product.PCMARK_10) {
            if (licenseClass == LicenseClass.APPLICATION) {
                return ALL_PCMARK10_TESTS;
            }
        }
        // Reached for unmatched pairings such as Product.VRMARK with LicenseClass.TIME_SPY, or a
        // null licenseClass with Product.DM.
        return EMPTY_TESTS;
    }

    /**
     * Folds variant types onto the type shown to the user: the three PROFESSIONAL variants become
     * PROFESSIONAL and the two ADVANCED variants become ADVANCED; every other value, null
     * included, is returned as given.
     */
    public static LicenseType getUiType(LicenseType licenseType) {
        if(licenseType == PROFESSIONAL_ALL || licenseType == PROFESSIONAL_DATED || licenseType == PROFESSIONAL_DATED_ALL) {
            return PROFESSIONAL;
        }
        if(licenseType == ADVANCED_ICFT || licenseType == ADVANCED_ICFTP) {
            return ADVANCED;
        }
        return licenseType;
    }

    /**
     * Uses LicenseType's declaration order as its power order. A type is included when its ordinal
     * is at least that of sourceType, so the result always holds sourceType and every constant
     * declared after it. Reordering the enum constants changes the result, and a null sourceType
     * throws NullPointerException.
     */
    public static ImmutableList<LicenseType> getLicenseTypesAtLeastThisPowerful(LicenseType sourceType) {
        ImmutableList.Builder<LicenseType> builder = ImmutableList.builder();
        for (LicenseType licenseType : LicenseType.values()) {
            if (licenseType.ordinal() >= sourceType.ordinal()) {
                builder.add(licenseType);
            }
        }
        return builder.build();
    }

    /**
     * Puts one entry per license class the product has: three for Product.DM, one for VRMARK and
     * PCMARK_10, none for any other product. Any getLicenseData call may throw, so a single
     * unsupported class fails the whole map.
     */
    public static ImmutableMap<LicenseClass, LicenseData> getLicenseDatas(Product product, LicenseType licenseType) {
        ImmutableMap.Builder<LicenseClass, LicenseData> builder = ImmutableMap.builder();
        if (product == Product.DM) {
            builder.put(LicenseClass.APPLICATION, getLicenseData(product, licenseType, LicenseClass.APPLICATION));
            builder.put(LicenseClass.TIME_SPY, getLicenseData(product, licenseType, LicenseClass.TIME_SPY));
            builder.put(LicenseClass.PORT_ROYAL, getLicenseData(product, licenseType, LicenseClass.PORT_ROYAL));
        } else if (product == Product.VRMARK) {
            builder.put(LicenseClass.APPLICATION, getLicenseData(product, licenseType, LicenseClass.APPLICATION));
        } else if (product == Product.PCMARK_10) {
            builder.put(LicenseClass.APPLICATION, getLicenseData(product, licenseType, LicenseClass.APPLICATION));
        }
        return builder.build();
    }

    /**
     * BASIC and DEVELOPER are decided before the product is looked at, so they give the same flags
     * for every product, even one with no table below.
     */
    public static LicenseData getLicenseData(Product product, LicenseType licenseType, LicenseClass licenseClass) {
        LicenseData licenseData = null;

        // If basic or developer, do some general handling
        if (licenseType == LicenseType.BASIC) {
            licenseData = new LicenseData(false, false, false, false, false);
        } else if (licenseType == LicenseType.DEVELOPER) {
            licenseData = new LicenseData(false, false, false, true, false);
        } else {
            // If not, handle case by case
            if (product == Product.DM) {
                 licenseData = getLicenseDataFor3dmark(licenseType, licenseClass);
            } else if (product == Product.VRMARK) {
                licenseData = getLicenseDataForVrmark(licenseType, licenseClass);
            } else if (product == Product.PCMARK_10) {
                licenseData = getLicenseDataForPcmark10(licenseType, licenseClass);
            }
        }

        // Null here means the product has no table or its table has no branch for this type. For
        // example, PCMARK_10 with SITE or VRMARK with ADVANCED_ICFT ends in this exception.
        if (licenseData == null) {
            throw new RuntimeException("No license data definition found for "
                    + product + "," + licenseType + "," + licenseClass);
        }

        return licenseData;
    }

    /**
     * Returns null for any type without a branch, and getLicenseData turns that null into an
     * exception. The three ADVANCED types give identical flags. Only PROFESSIONAL depends on the
     * class: APPLICATION gets false as the first flag, and TIME_SPY and PORT_ROYAL get true.
     */
    private static LicenseData getLicenseDataFor3dmark(LicenseType licenseType, LicenseClass licenseClass) {
        LicenseData licenseData = null;
        // 3DMark Basic is handled above
        if (licenseType == LicenseType.ADVANCED) {
            // 3DMark Advanced
            licenseData = new LicenseData(false, false, true, false, false);
        } else if (licenseType == LicenseType.ADVANCED_ICFT) {
            // 3DMark Advanced
            licenseData = new LicenseData(false, false, true, false, false);
        } else if (licenseType == LicenseType.ADVANCED_ICFTP) {
            // 3DMark Advanced
            licenseData = new LicenseData(false, false, true, false, false);
        } else if (licenseType == LicenseType.PROFESSIONAL) {
            // 3DMark Pro
            licenseData = licenseClass == LicenseClass.APPLICATION
                    ? new LicenseData(false, false, true, false, true)
                    : new LicenseData(true, false, true, false, true);
        } else if (licenseType == LicenseType.PROFESSIONAL_DATED) {
            // 3DMark Pro
            licenseData = new LicenseData(false, true, false, false, false);
        } else if (licenseType == LicenseType.PROFESSIONAL_ALL) {
            // 3DMark Pro
            licenseData = new LicenseData(true, false, true, true, true);
        } else if (licenseType == LicenseType.PROFESSIONAL_DATED_ALL) {
             // 3DMark Pro
            licenseData = new LicenseData(false, true, false, true, false);
        } else if (licenseType == LicenseType.SITE) {
            // 3DMark Site
            licenseData = new LicenseData(false, true, false, false, false);
        }
        return licenseData;
    }

    /**
     * licenseClass is not read. Only ADVANCED, PROFESSIONAL, PROFESSIONAL_DATED and SITE have
     * entries; every other type gives null.
     */
    private static LicenseData getLicenseDataForVrmark(LicenseType licenseType, LicenseClass licenseClass) {
        LicenseData licenseData = null;
        if (licenseType == LicenseType.ADVANCED) {
            // VRMark Advanced
            licenseData = new LicenseData(false, false, true, true, true);
        } else if (licenseType == LicenseType.PROFESSIONAL) {
            // VRMark Pro
            licenseData = new LicenseData(true, false, true, true, true);
        } else if (licenseType == LicenseType.PROFESSIONAL_DATED) {
            // VRMark Pro Dated
            licenseData = new LicenseData(false, true, false, true, false);
        } else if (licenseType == LicenseType.SITE) {
            // VRMark Site
            licenseData = new LicenseData(false, true, false, false, false);
        }
        return licenseData;
    }

    /**
     * licenseClass is not read. Only ADVANCED, PROFESSIONAL and PROFESSIONAL_DATED have entries,
     * so SITE, among others, gives null.
     */
    private static LicenseData getLicenseDataForPcmark10(LicenseType licenseType, LicenseClass licenseClass) {
        LicenseData licenseData = null;
        if (licenseType == LicenseType.ADVANCED) {
            // PCMark Advanced
            licenseData = new LicenseData(false, false, true, true, false);
        } else if (licenseType == LicenseType.PROFESSIONAL) {
            // PCMark Pro
            licenseData = new LicenseData(true, false, true, true, true);
        } else if (licenseType == LicenseType.PROFESSIONAL_DATED) {
            // PCMark Pro Dated
            licenseData = new LicenseData(false, true, false, true, false);
        }
        return licenseData;
    }

    public static String getScrambledMessage(String message) {
        // Mask the middle parts of a 3DMark key in the message with the same amount of stars
        String patternStr = "(3DM-.{2,8}-)(.{2,8}-.{2,8}-.{2,8}-)";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(message);
        String replacement = message;
        try {
            // Only the first match is masked, so a second key later in the message is left as is.
            // Replacing with as many stars as there are characters keeps the message length and
            // every other index unchanged.
            if (matcher.find()) {
                int start = matcher.start(2);
                int end = matcher.end(2);
                int length = end - start;
                replacement = new StringBuilder(message)
                        .replace(start, end, Strings.repeat("*", length)).toString();
            }
        } catch (Exception ex) {
            // Do nothing, return the message unchanged
        }
        return replacement;
    }

}
