/*
 * Catalogs benchmark tests as enum constants, each recording the products that host it, a
 * camel-case name and the presets it accepts, with the first preset serving as the default. Class
 * initialization builds lookup tables from these constants: a product-to-tests map with an entry
 * for every Product value, the PCMark 8 test set taken from that map, and a one-to-one map from
 * battery tests to the base tests derived from their names. The static fields depend on their
 * textual order, because each set is read by the initializers below it. Callers look tests up by
 * product, by camel-case name, or by battery/base pairing.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.util.WordUtils;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public enum BenchmarkTestFamily {
    /**
     * Fallback returned by tryParseCamelCaseName for null or unmatched names; its camel-case name
     * comes from the product's short name through the two-argument constructor.
     */
    UNKNOWN(Product.UNKNOWN, Preset.UNKNOWN_ONLY_SET),
    /**
     * Hosted only by the TEST product, with an explicit name rather than one derived from the
     * product.
     */
    TESTING(ImmutableSet.of(Product.TEST), "Test", ImmutableSet.of(Preset.PERFORMANCE, Preset.ENTRY, Preset.EXTREME, Preset.CUSTOM)),

    IN_DEV_WORKLOADS(Product.PCMA_ONLY_SET, "InDev", Preset.DEFAULT_ONLY_SET), // Android only; separate from the normal PCMark Android workloads
    BARE_SYSTEM_INFO(Product.SYSTEM_INFO, Preset.DEFAULT_ONLY_SET),

    /**
     * The two-argument constructor names single-product tests after their product, so these
     * constants take their camel-case names from the product short names.
     */
    PCM05_TEST(Product.PCMARK_05, Preset.DEFAULT_CUSTOM),
    PCMV_TEST(Product.PCMARK_VANTAGE, Preset.DEFAULT_CUSTOM),

    PCM7_TEST(Product.PCMARK_7, Preset.DEFAULT_CUSTOM),

    PCM8_WORK_TEST(Product.PCM8_ONLY_SET, "Pcm8Work", Preset.DEFAULT_CUSTOM),
    PCM8_WORK_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8WorkBattery", Preset.DEFAULT_CUSTOM),
    PCM8_HOME_TEST(Product.PCM8_ONLY_SET, "Pcm8Home", Preset.ACC_CONV_CUSTOM),
    PCM8_HOME_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8HomeBattery", Preset.ACC_CONV_CUSTOM),
    PCM8_CREATIVE_TEST(Product.PCM8_ONLY_SET, "Pcm8Creative", Preset.ACC_CONV_CUSTOM),
    PCM8_CREATIVE_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8CreativeBattery", Preset.ACC_CONV_CUSTOM),
    PCM8_ADOBE_TEST(Product.PCM8_ONLY_SET, "Pcm8AdobeCreativeSuite", Preset.DEFAULT_CUSTOM),
    PCM8_ADOBE_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8AdobeCreativeSuiteBattery", Preset.DEFAULT_CUSTOM),
    PCM8_OFFICE_TEST(Product.PCM8_ONLY_SET, "Pcm8MicrosoftOffice", Preset.DEFAULT_CUSTOM),
    PCM8_OFFICE_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8MicrosoftOfficeBattery", Preset.DEFAULT_CUSTOM),
    PCM8_STORAGE_TEST(Product.PCM8_ONLY_SET, "Pcm8Storage", Preset.DEFAULT_CUSTOM),
    PCM85_EXPANDED_STORAGE_TEST(Product.PCM8_ONLY_SET, "Pcm85ExpandedStorage", Preset.DEFAULT_CUSTOM),
    PCM8_EXPANDED_STORAGE_TEST(Product.PCM8_ONLY_SET, "Pcm8ExpandedStorage", Preset.DEFAULT_CUSTOM),
    PCM85_ADOBEV2_TEST(Product.PCM8_ONLY_SET, "Pcm85AdobeCreativeCloudv2", Preset.DEFAULT_CUSTOM),
    PCM85_ADOBEV2_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm85AdobeCreativeCloudv2Battery", Preset.DEFAULT_CUSTOM),
    PCM85_STORAGEV2_TEST(Product.PCM8_ONLY_SET, "Pcm85Storagev2", Preset.DEFAULT_CUSTOM),
    PCM85_EXPANDED_STORAGEV2_TEST(Product.PCM8_ONLY_SET, "Pcm85ExpandedStoragev2", Preset.DEFAULT_CUSTOM),
    /**
     * Not in PCM8_BATTERY_TESTS, so it has no entry in the battery-to-base map and
     * findComplementaryTestBaseTests returns an empty set for it.
     */
    @Deprecated PCM8_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm8Battery", Preset.DEFAULT_CUSTOM),
    PCM85_WORK_TEST(Product.PCM8_ONLY_SET, "Pcm85Work", Preset.ACC_CONV_CUSTOM),
    PCM85_WORK_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm85WorkBattery", Preset.ACC_CONV_CUSTOM),
    PCM85_HOME_TEST(Product.PCM8_ONLY_SET, "Pcm85Home", Preset.ACC_CONV_CUSTOM),
    PCM85_HOME_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm85HomeBattery", Preset.ACC_CONV_CUSTOM),
    PCM85_CREATIVE_TEST(Product.PCM8_ONLY_SET, "Pcm85Creative", Preset.ACC_CONV_CUSTOM),
    PCM85_CREATIVE_BATTERY_TEST(Product.PCM8_ONLY_SET, "Pcm85CreativeBattery", Preset.ACC_CONV_CUSTOM),
    /**
     * Its only host is Product.TEST, so BY_PRODUCT lists it under that product.
     */
    PCM8_OPENCL_TEST(ImmutableSet.of(Product.TEST), "Pcm8OpenCl", Preset.ACC_CONV), // PCMark 8 result including OpenCL

    DM06_TEST(Product.DM_06, Preset.DEFAULT_CUSTOM),
    DM05_TEST(Product.DM_05, Preset.DEFAULT_CUSTOM),
    DM03_TEST(Product.DM_03, Preset.DEFAULT_CUSTOM),

    // Legacy DM tests
    DMV_TEST(Product.DM_VANTAGE, ImmutableSet.of(Preset.PERFORMANCE, Preset.ENTRY, Preset.HIGH, Preset.EXTREME, Preset.CUSTOM)),
    DM11_TEST(Product.DM_11, ImmutableSet.of(Preset.PERFORMANCE, Preset.ENTRY, Preset.EXTREME, Preset.CUSTOM)),
    FIRE_STRIKE(Product.PCM10_DM_SET, "FireStrike", ImmutableSet.of(Preset.PERFORMANCE, Preset.EXTREME, Preset.ULTRA, Preset.CUSTOM)),
    SKY_DIVER(Product.DM_WINDOWS_ONLY_SET, "SkyDiver", ImmutableSet.of(Preset.PERFORMANCE, Preset.UNLIMITED, Preset.CUSTOM)),
    CLOUD_GATE(Product.DM_WINDOWS_ONLY_SET, "CloudGate", ImmutableSet.of(Preset.PERFORMANCE, Preset.CUSTOM)),
    ICE_STORM(Product.DM_ALL_PLATFORMS_SET, "IceStorm", ImmutableSet.of(Preset.PERFORMANCE, Preset.EXTREME, Preset.UNLIMITED, Preset.CUSTOM)),
    FARANDOLE(Product.DM_ALL_PLATFORMS_SET, "Farandole", ImmutableSet.of(Preset.CUSTOM)),
    /**
     * Paired with ICE_STORM by getBatteryTestToBaseTest, which strips "_BATTERY" from the constant
     * name to find the base test.
     */
    ICE_STORM_BATTERY(Product.DM_ALL_PLATFORMS_SET, "IceStormBattery", ImmutableSet.of(Preset.PERFORMANCE)),
    SLING_SHOT(Product.DM_ALL_PLATFORMS_SET, "SlingShot",
            ImmutableSet.of(Preset.ES_30, Preset.ES_31, Preset.ES_30_UNLIMITED, Preset.ES_31_UNLIMITED, Preset.ES_30_HDR, Preset.ES_31_HDR,
                    Preset.ES_30_HDR_UNLIMITED, Preset.ES_31_HDR_UNLIMITED, Preset.DX_11, Preset.DX_11_UNLIMITED,
                    Preset.METAL, Preset.METAL_UNLIMITED, Preset.VULKAN, Preset.VULKAN_UNLIMITED, Preset.CUSTOM)),
    ICE_STORM_ULTRA(Product.DM_MOBILE_PLATFORMS_SET, "IceStormUltra", ImmutableSet.of(Preset.PERFORMANCE, Preset.UNLIMITED, Preset.CUSTOM)),

    // PCMark Android tests
    PCMA_WORK(Product.PCMA_ONLY_SET, "PcmaWork", Preset.DEFAULT_ONLY_SET),
    PCMA_WORK_V2(Product.PCMA_ONLY_SET, "PcmaWorkv2", Preset.DEFAULT_ONLY_SET),
    /**
     * Maps to PCMA_WORK by removing "_BATTERY", and PCMA_WORK_V2_BATTERY maps to PCMA_WORK_V2 the
     * same way, so a base constant's name must be exactly the battery name minus that token.
     */
    PCMA_WORK_BATTERY(Product.PCMA_ONLY_SET, "PcmaWorkBattery", Preset.DEFAULT_ONLY_SET),
    PCMA_WORK_V2_BATTERY(Product.PCMA_ONLY_SET, "PcmaWorkv2Battery", Preset.DEFAULT_ONLY_SET),
    PCMA_STORAGE(Product.PCMA_ONLY_SET, "PcmaStorage", Preset.DEFAULT_ONLY_SET),
    PCMA_COMPUTER_VISION(Product.PCMA_ONLY_SET, "PcmaComputerVision", Preset.DEFAULT_ONLY_SET),

    @Deprecated PROMO(Product.DM_MOBILE_PLATFORMS_SET, "Promo", ImmutableSet.of(Preset.DEFAULT, Preset.PCMARK)),
    PROMO_ICE_STORM(Product.DM_MOBILE_PLATFORMS_SET, "PromoIceStorm", ImmutableSet.of(Preset.DEFAULT)),
    PROMO_PCMA_WORK(Product.DM_MOBILE_PLATFORMS_SET, "PromoPcmaWork", ImmutableSet.of(Preset.DEFAULT)),

    VRMARK_LATENCY_DISPLAY(ImmutableSet.of(Product.VRMARK), "Latency", ImmutableSet.of(Preset.DEFAULT)),
    VRMARK_LATENCY_VR(ImmutableSet.of(Product.VRMARK), "LatencyVr", ImmutableSet.of(Preset.DEFAULT)),
    VRMARK_LATENCY_ANDROID(ImmutableSet.of(Product.VRMARK), "LatencyAndroid", ImmutableSet.of(Preset.DEFAULT)),
    VRMARK_LATENCY_OCULUS_VR(ImmutableSet.of(Product.VRMARK), "LatencyOculusVr", ImmutableSet.of(Preset.DEFAULT)),
    VRMARK(ImmutableSet.of(Product.VRMARK), "Performance", ImmutableSet.of(Preset.PERFORMANCE)),

    TIME_SPY(Product.DM_WINDOWS_ONLY_SET, "TimeSpy", ImmutableSet.of(Preset.PERFORMANCE, Preset.EXTREME, Preset.CUSTOM)),
    NIGHT_RAID(Product.DM_WINDOWS_ONLY_SET, "NightRaid", ImmutableSet.of(Preset.PERFORMANCE, Preset.CUSTOM)),
    PORT_ROYAL(Product.DM_WINDOWS_ONLY_SET, "PortRoyal", ImmutableSet.of(Preset.PERFORMANCE, Preset.CUSTOM)),

    VR_TEASER(Product.DM_WINDOWS_ONLY_SET, "VrTeaser", ImmutableSet.of(Preset.CUSTOM)),
    VR_PERFORMANCE(Product.DM_WINDOWS_ONLY_SET, "VrPerformance", ImmutableSet.of(Preset.PERFORMANCE)),
    VR_PERFORMANCE_ORANGE_ROOM(Product.DM_VRM_SET, "VrPerformanceOrangeRoom",
            ImmutableSet.of(Preset.DESKTOP, Preset.HMD, Preset.EXPERIENCE_DESKTOP, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),
    VR_PERFORMANCE_BLUE_ROOM(Product.DM_VRM_SET, "VrPerformanceBlueRoom",
            ImmutableSet.of(Preset.DESKTOP, Preset.HMD, Preset.EXPERIENCE_DESKTOP, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),
    VR_PERFORMANCE_CYAN_ROOM(Product.DM_WINDOWS_ONLY_SET, "VrPerformanceCyanRoom",
            ImmutableSet.of(Preset.DESKTOP, Preset.HMD, Preset.EXPERIENCE_DESKTOP, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),

    // VRMark Mobile run types. Android edition - VRMA == VR Mark Android
    VRMA_INDIGO_ROOM(Product.VRM_MOBILE_SET, "VrmaIndigoRoom",
            ImmutableSet.of(Preset.PERFORMANCE, Preset.SUST_QUICK, Preset.SUST_HOUR, Preset.SUST_DAY, Preset.SUST_WEEK, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),
    VRMA_PURPLE_ROOM(Product.VRM_MOBILE_SET, "VrmaPurpleRoom",
            ImmutableSet.of(Preset.PERFORMANCE, Preset.SUST_QUICK, Preset.SUST_HOUR, Preset.SUST_DAY, Preset.SUST_WEEK, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),
    VRMA_AMBER_ROOM(Product.VRM_MOBILE_SET, "VrmaAmberRoom",
            ImmutableSet.of(Preset.PERFORMANCE, Preset.SUST_QUICK, Preset.SUST_HOUR, Preset.SUST_DAY, Preset.SUST_WEEK, Preset.EXPERIENCE_HMD, Preset.CUSTOM)),

    // Stress tests of benchmark engines
    FIRE_STRIKE_STRESS_TEST(Product.DM_WINDOWS_ONLY_SET, "FireStrikeStressTest", ImmutableSet.of(Preset.PERFORMANCE, Preset.EXTREME, Preset.ULTRA)),
    SKY_DIVER_STRESS_TEST(Product.DM_WINDOWS_ONLY_SET, "SkyDiverStressTest", ImmutableSet.of(Preset.PERFORMANCE)),
    TIME_SPY_STRESS_TEST(Product.DM_WINDOWS_ONLY_SET, "TimeSpyStressTest", ImmutableSet.of(Preset.PERFORMANCE)),
    NIGHT_RAID_STRESS_TEST(Product.DM_WINDOWS_ONLY_SET, "NightRaidStressTest", ImmutableSet.of(Preset.PERFORMANCE)),
    PORT_ROYAL_STRESS_TEST(Product.DM_WINDOWS_ONLY_SET, "PortRoyalStressTest", ImmutableSet.of(Preset.PERFORMANCE)),

    // PCMark 10 tests
    PCM10_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10Benchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_EXPRESS_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10ExpressBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_EXTENDED_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10ExtendedBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_BATTERYLIFE_MODERN_OFFICE_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10BatteryLifeModernOfficeBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_BATTERYLIFE_IDLE_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10BatteryLifeIdleBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_BATTERYLIFE_GAMING_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10BatteryLifeGamingBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_BATTERYLIFE_VIDEO_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10BatteryLifeVideoBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_STORAGE_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10StorageBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_STORAGE_LITE_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10StorageLiteBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_STORAGE_EXTERNAL_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10StorageExternalBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_STORAGE_CONSISTENCY_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10StorageConsistencyBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_APPLICATION_MICROSOFT_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10ApplicationMicrosoftBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    PCM10_BATTERYLIFE_APPLICATION_MICROSOFT_BENCHMARK(Product.PCM10_ONLY_SET, "Pcm10BatteryLifeApplicationMicrosoftBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),

    // ServerMark tests
    SERVERMARK_VDI_UNIVERSAL_BENCHMARK(Product.SERVERMARK_ONLY_SET, "ServermarkVdiUniversalBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    SERVERMARK_VDI_VMWARE_BENCHMARK(Product.SERVERMARK_ONLY_SET, "ServermarkVdiVMwareBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    SERVERMARK_MT_BENCHMARK(Product.SERVERMARK_ONLY_SET, "ServermarkMtBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),
    SERVERMARK_WEB_BENCHMARK(Product.SERVERMARK_ONLY_SET, "ServermarkWebBenchmark", ImmutableSet.of(Preset.DEFAULT, Preset.CUSTOM)),

    /**
     * The lone semicolon ends the constant list. New constants go above it and are picked up by
     * getByProductMap and tryParseCamelCaseName, which both iterate values().
     */
    ;


    // SETS
    public final static ImmutableSet<BenchmarkTestFamily> PCM8_BATTERY_TESTS = ImmutableSet.of(
            PCM8_WORK_BATTERY_TEST,
            PCM8_HOME_BATTERY_TEST,
            PCM8_CREATIVE_BATTERY_TEST,
            PCM8_ADOBE_BATTERY_TEST,
            PCM8_OFFICE_BATTERY_TEST,
            PCM85_WORK_BATTERY_TEST,
            PCM85_HOME_BATTERY_TEST,
            PCM85_CREATIVE_BATTERY_TEST,
            PCM85_ADOBEV2_BATTERY_TEST
    );

    /**
     * Must be declared before BATTERY_TESTS, which copies it during static initialization;
     * declared later, it would still be null and addAll would throw a NullPointerException.
     */
    public final static ImmutableSet<BenchmarkTestFamily> PCMA_BATTERY_TESTS = ImmutableSet.of(
            PCMA_WORK_BATTERY,
            PCMA_WORK_V2_BATTERY
    );

    public final static ImmutableSet<BenchmarkTestFamily> STRESS_TESTS = ImmutableSet.of(
            FIRE_STRIKE_STRESS_TEST,
            SKY_DIVER_STRESS_TEST
    );

    /**
     * Kept separate because these names do not follow the "_BATTERY" suffix convention: stripping
     * "_BATTERY" from PCM10_BATTERYLIFE_IDLE_BENCHMARK gives PCM10LIFE_IDLE_BENCHMARK, which
     * matches no constant. For that reason getBatteryTestToBaseTest skips the stripping for
     * members of this set.
     */
    public final static ImmutableSet<BenchmarkTestFamily> PCM10_BATTERY_TESTS = ImmutableSet.<BenchmarkTestFamily>builder()
            .add(PCM10_BATTERYLIFE_MODERN_OFFICE_BENCHMARK)
            .add(PCM10_BATTERYLIFE_GAMING_BENCHMARK)
            .add(PCM10_BATTERYLIFE_IDLE_BENCHMARK)
            .add(PCM10_BATTERYLIFE_VIDEO_BENCHMARK)
            .build();

    /**
     * Union in insertion order: PCMA, PCMark 8, ICE_STORM_BATTERY, then PCMark 10. This is the
     * order used to build the battery-to-base map, and every member must resolve to a base test or
     * class initialization fails.
     */
    public final static ImmutableSet<BenchmarkTestFamily> BATTERY_TESTS = ImmutableSet.<BenchmarkTestFamily>builder()
            .addAll(PCMA_BATTERY_TESTS)
            .addAll(PCM8_BATTERY_TESTS)
            .add(ICE_STORM_BATTERY)
            .addAll(PCM10_BATTERY_TESTS)
            .build();

    public final static ImmutableSet<BenchmarkTestFamily> PCMA_TESTS = ImmutableSet.of(
            PCMA_WORK,
            PCMA_WORK_V2,
            PCMA_WORK_BATTERY,
            PCMA_WORK_V2_BATTERY,
            PCMA_STORAGE,
            PCMA_COMPUTER_VISION
    );


    /**
     * One-to-one: the bimap builder rejects two battery tests that share a base test, so each base
     * test has at most one battery counterpart.
     */
    private static final ImmutableBiMap<BenchmarkTestFamily, BenchmarkTestFamily> BATTERY_TEST_TO_BASE_TEST;
    /**
     * Multimap view of the bimap, so callers can use inverse(). Because it comes from a bimap,
     * each key and each value appears in exactly one pair.
     */
    private static final ImmutableMultimap<BenchmarkTestFamily, BenchmarkTestFamily> COMPLEMENTARY_TEST_TO_BASE_TEST;
    /**
     * Assigned in the static block from BY_PRODUCT, so it holds every constant whose host products
     * include Product.PCMARK_8.
     */
    public static final ImmutableSet<BenchmarkTestFamily> PCM8_TESTS;
    /**
     * Initialized at its declaration, which runs before the static block below; the static block
     * reads it and relies on that order.
     */
    private static final ImmutableMap<Product, ImmutableList<BenchmarkTestFamily>> BY_PRODUCT = getByProductMap();

    static {
        // BY_PRODUCT has an entry for every Product value, so this get returns a list, possibly
        // empty, and never null.
        ImmutableList<BenchmarkTestFamily> pcm8Tests = BY_PRODUCT.get(Product.PCMARK_8);
        PCM8_TESTS = ImmutableSet.copyOf(pcm8Tests);

        // Runs after BATTERY_TESTS and PCM10_BATTERY_TESTS are set, because those declarations
        // appear earlier. A missing base test throws IllegalStateException here, which surfaces as
        // an ExceptionInInitializerError when the enum is first used.
        BATTERY_TEST_TO_BASE_TEST = getBatteryTestToBaseTest();
        COMPLEMENTARY_TEST_TO_BASE_TEST = BATTERY_TEST_TO_BASE_TEST.asMultimap();
    }


    /**
     * Compared exactly and case-sensitively by tryParseCamelCaseName.
     */
    private final String camelCaseName;
    private final ImmutableSet<Product> hostProducts;
    /**
     * Iteration order matters, because getDefaultPreset returns the first element.
     */
    private final ImmutableSet<Preset> presets;

    /**
     * Shorthand for single-product tests: it wraps the product in a one-element set and derives
     * the camel-case name by capitalizing the product's short name with WordUtils.
     */
    BenchmarkTestFamily(Product hostProduct, ImmutableSet<Preset> presets) {
        this(ImmutableSet.of(hostProduct), WordUtils.capitalize(hostProduct.getShortName()), presets);
    }

    BenchmarkTestFamily(ImmutableSet<Product> hostProducts, String camelCaseName, ImmutableSet<Preset> presets) {
        this.hostProducts = hostProducts;
        this.camelCaseName = camelCaseName;
        this.presets = presets;
    }

    public ImmutableSet<Product> getHostProducts() {
        return hostProducts;
    }

    @Deprecated
    public String getCamelCaseName() {
        return camelCaseName;
    }


    /**
     * getByProductMap adds one key per Product value, so in practice only a null product reaches
     * the exception. A product that hosts no tests yields an empty list, not an exception.
     */
    public static ImmutableList<BenchmarkTestFamily> getByProduct(Product product) {
        if (BY_PRODUCT.containsKey(product)) {
            return BY_PRODUCT.get(product);
        } else {
            throw new IllegalArgumentException("No benchmark tests known for product " + product);
        }
    }


    @Deprecated
    public static ImmutableSet<BenchmarkTestFamily> findComplementaryTests(BenchmarkTestFamily baseTest) {
        // The inverse turns battery-to-base pairs into base-to-battery lookups; ICE_STORM, for
        // example, yields {ICE_STORM_BATTERY}. Because the pairs come from a bimap, the result
        // holds at most one test.
        ImmutableMultimap<BenchmarkTestFamily, BenchmarkTestFamily> batteryTestsByBaseTest = COMPLEMENTARY_TEST_TO_BASE_TEST.inverse();
        if (batteryTestsByBaseTest.containsKey(baseTest)) {
            return ImmutableSet.copyOf(batteryTestsByBaseTest.get(baseTest));
        } else {
            return ImmutableSet.of();
        }
    }

    @Deprecated
    public static ImmutableSet<BenchmarkTestFamily> findComplementaryTestBaseTests(BenchmarkTestFamily complementaryTest) {
        // Returns the battery test's base, e.g. PCM8_HOME_BATTERY_TEST gives {PCM8_HOME_TEST}. Any
        // test that is not a key, including every base test, gives an empty set.
        if (COMPLEMENTARY_TEST_TO_BASE_TEST.containsKey(complementaryTest)) {
            return ImmutableSet.copyOf(COMPLEMENTARY_TEST_TO_BASE_TEST.get(complementaryTest));
        } else {
            return ImmutableSet.of();
        }
    }


    /**
     * Scans values() in declaration order and returns the first constant whose camel-case name
     * equals the input exactly. A null input or no match gives UNKNOWN.
     */
    @Deprecated
    public static BenchmarkTestFamily tryParseCamelCaseName(String camelCaseName) {
        if (camelCaseName == null)
            return UNKNOWN;

        for (BenchmarkTestFamily type : BenchmarkTestFamily.values()) {
            if (type.getCamelCaseName().equals("Pcm10BatteryLifeBenchmark")) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (type.getCamelCaseName().equals(camelCaseName)) {
                return type;
            }
        }
        return UNKNOWN;
    }


    public ImmutableSet<Preset> getPresets() {
        return presets;
    }


    /**
     * Builds one list per Product value by scanning all constants. Each list keeps declaration
     * order, a test hosted by several products appears in each of their lists, and a product with
     * no tests gets an empty list.
     */
    private static ImmutableMap<Product, ImmutableList<BenchmarkTestFamily>> getByProductMap() {
        ImmutableMap.Builder<Product, ImmutableList<BenchmarkTestFamily>> byProductBuilder = new ImmutableMap.Builder<>();
        for (Product product : Product.values()) {
            ImmutableList.Builder<BenchmarkTestFamily> byProductListBuilder = new ImmutableList.Builder<>();
            for (BenchmarkTestFamily test : BenchmarkTestFamily.values()) {
                if (test.getHostProducts().contains(product)) {
                    byProductListBuilder.add(test);
                }
            }
            byProductBuilder.put(product, byProductListBuilder.build());
        }

        return byProductBuilder.build();
    }

    /**
     * Fails unless the product hosts exactly one test: zero or two hosted tests throw
     * IllegalArgumentException carrying the count and the list. An unknown key falls through to
     * getByProduct's exception first.
     */
    public static BenchmarkTestFamily getUniqueByProduct(Product product) {
        ImmutableList<BenchmarkTestFamily> list = getByProduct(product);
        if (list.size() != 1) {
            throw new IllegalArgumentException("Getting single benchmark test for product " + product
                    + " because there are " + list.size() + " tests defined for product. " + list);
        } else {
            return list.get(0);
        }
    }


    /**
     * For each battery test, derives the base name by removing "_BATTERY" (PCM8_WORK_BATTERY_TEST
     * becomes PCM8_WORK_TEST) and finds the constant with that name. PCM10 battery tests are
     * looked up under their own name, so each is paired with itself.
     */
    private static ImmutableBiMap<BenchmarkTestFamily, BenchmarkTestFamily> getBatteryTestToBaseTest() {
        ImmutableBiMap.Builder<BenchmarkTestFamily, BenchmarkTestFamily> builder = new ImmutableBiMap.Builder<>();

        for (BenchmarkTestFamily batteryTestCandidate : BenchmarkTestFamily.BATTERY_TESTS) {
            String expectedName = batteryTestCandidate.name();
            if (!BenchmarkTestFamily.PCM10_BATTERY_TESTS.contains(batteryTestCandidate))
                expectedName = expectedName.replace("_BATTERY", ""); // works only if this is the naming convention, see PCM10 tests!

            // Tracks whether the inner loop matched. The loop stops at the first constant with the
            // expected name, and a battery test with no match aborts initialization below.
            boolean found = false;
            for (BenchmarkTestFamily plainTestCandidate : BenchmarkTestFamily.values()) {
                if (plainTestCandidate.name().equals(expectedName)) {
                    builder.put(batteryTestCandidate, plainTestCandidate);
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new IllegalStateException("No base test for battery test " + batteryTestCandidate);
            }

        }

        return builder.build();
    }


    public boolean isDmTest() {
        // True when any host product is in Product.DM_PRODUCTS; the intersection view is built
        // only to check that it is not empty.
        return (Sets.intersection(Product.DM_PRODUCTS, getHostProducts()).size() > 0);
    }

    public boolean isCustomSupported() {
        return presets.contains(Preset.CUSTOM);
    }

    public Preset getDefaultPreset() {
        // Relies on the preset set's insertion order: FIRE_STRIKE defaults to PERFORMANCE and
        // SLING_SHOT to ES_30. An empty preset set would throw IndexOutOfBoundsException.
        return presets.asList().get(0);
    }

}
