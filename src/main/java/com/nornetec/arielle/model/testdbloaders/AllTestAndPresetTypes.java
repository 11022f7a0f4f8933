/*
 * Resolves a fixed set of benchmark-family and preset pairs into shared constants. Each pair is
 * looked up in TestDb once, when the class is first initialized. The static block loads every
 * benchmark test first, then the field initializers run from top to bottom, each calling
 * TestDb.getTest with one family and one preset and keeping the result. After that, reading a
 * constant is a plain field access with no further lookup. Callers can pass or compare these
 * constants instead of repeating the family and preset arguments.
 */
package com.nornetec.arielle.model.testdbloaders;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The fields are static final but not compile-time constants, so touching any one of them triggers
 * initialization of the whole class: the full test load plus every lookup below. If the load or
 * any lookup throws, initialization fails with ExceptionInInitializerError, and later uses of the
 * class fail with NoClassDefFoundError.
 */
public final class AllTestAndPresetTypes {

  // The test database has to be loaded before any of the lookups below run.
  static {
    // Java runs static initializers and static field initializers in the order they appear in the
    // source. This block has to stay above every field; a field moved above it would run its
    // lookup before the tests are loaded.
    TestDb.loadAllBenchmarkTests();
  }

  /**
   * Resolved in the same way as every other constant, with the UNKNOWN family paired with the
   * UNKNOWN preset, so it is the first lookup made after loading.
   */
  public static final TestAndPresetType UNKNOWN =
      TestDb.getTest(BenchmarkTestFamily.UNKNOWN, Preset.UNKNOWN);
  public static final TestAndPresetType PCM7 =
      TestDb.getTest(BenchmarkTestFamily.PCM7_TEST, Preset.DEFAULT);
  /**
   * The constant name encodes family plus preset. One family can appear with several presets, as
   * PCM8_HOME_TEST does with ACCELERATED and CONVENTIONAL further down, and each pair is a
   * separate lookup.
   */
  public static final TestAndPresetType PCM85_WORK_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_WORK_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_WORK_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCM8_WORK_TEST, Preset.DEFAULT);
  public static final TestAndPresetType PCM85_HOME_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_HOME_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM85_HOME_BATTERY_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_HOME_BATTERY_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_HOME_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM8_HOME_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM8_HOME_TEST_CONVENTIONAL =
      TestDb.getTest(BenchmarkTestFamily.PCM8_HOME_TEST, Preset.CONVENTIONAL);
  public static final TestAndPresetType PCM85_CREATIVE_TEST_ACCELERATED =
      TestDb.getTest(BenchmarkTestFamily.PCM85_CREATIVE_TEST, Preset.ACCELERATED);
  public static final TestAndPresetType PCM85_CREATIVE_TEST_CONVENTIONAL =
      TestDb.getTest(BenchmarkTestFamily.PCM85_CREATIVE_TEST, Preset.CONVENTIONAL);
  /**
   * ICE_STORM is paired with four presets: PERFORMANCE, EXTREME, UNLIMITED and CUSTOM. The battery
   * variant uses its own family, ICE_STORM_BATTERY, rather than another preset.
   */
  public static final TestAndPresetType ICE_STORM_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
  public static final TestAndPresetType ICE_STORM_EXTREME =
      TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
  public static final TestAndPresetType ICE_STORM_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.UNLIMITED);
  public static final TestAndPresetType ICE_STORM_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.CUSTOM);
  public static final TestAndPresetType ICE_STORM_BATTERY_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.ICE_STORM_BATTERY, Preset.PERFORMANCE);
  public static final TestAndPresetType CLOUD_GATE_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.CLOUD_GATE, Preset.PERFORMANCE);
  public static final TestAndPresetType CLOUD_GATE_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.CLOUD_GATE, Preset.CUSTOM);
  public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.PERFORMANCE);
  /**
   * Stress-test variants use a separate family, FIRE_STRIKE_STRESS_TEST, not a preset of
   * FIRE_STRIKE. The family selects stress versus normal runs, and the preset selects the level,
   * here EXTREME, PERFORMANCE or ULTRA.
   */
  public static final TestAndPresetType FIRE_STRIKE_EXTREME_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.EXTREME);
  public static final TestAndPresetType FIRE_STRIKE_PERFORMANCE_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FIRE_STRIKE_ULTRA_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.ULTRA);
  public static final TestAndPresetType DM11_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DM11_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FIRE_STRIKE_EXTREME =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.EXTREME);
  public static final TestAndPresetType FIRE_STRIKE_ULTRA =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.ULTRA);
  public static final TestAndPresetType SKY_DIVER_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.UNLIMITED);
  public static final TestAndPresetType SKY_DIVER_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.CUSTOM);
  public static final TestAndPresetType SKY_DIVER_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER, Preset.PERFORMANCE);
  /**
   * The same pattern is used for the other stress tests: SKY_DIVER_STRESS_TEST,
   * TIME_SPY_STRESS_TEST, NIGHT_RAID_STRESS_TEST and PORT_ROYAL_STRESS_TEST are each distinct
   * families.
   */
  public static final TestAndPresetType SKY_DIVER_PERFORMANCE_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.SKY_DIVER_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType FARANDOLE_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.FARANDOLE, Preset.CUSTOM);
  public static final TestAndPresetType TIME_SPY_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.PERFORMANCE);
  public static final TestAndPresetType TIME_SPY_EXTREME =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.EXTREME);
  public static final TestAndPresetType TIME_SPY_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.CUSTOM);
  public static final TestAndPresetType TIME_SPY_EXTREME_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY, Preset.CUSTOM);
  public static final TestAndPresetType TIME_SPY_PERFORMANCE_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType TIME_SPY_EXTREME_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.TIME_SPY_STRESS_TEST, Preset.EXTREME);
  public static final TestAndPresetType NIGHT_RAID_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.NIGHT_RAID, Preset.PERFORMANCE);
  public static final TestAndPresetType NIGHT_RAID_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.NIGHT_RAID, Preset.CUSTOM);
  public static final TestAndPresetType NIGHT_RAID_PERFORMANCE_STRESS_TEST =
      TestDb.getTest(BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType PORT_ROYAL_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.PORT_ROYAL, Preset.PERFORMANCE);
  public static final TestAndPresetType PORT_ROYAL_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.PORT_ROYAL, Preset.CUSTOM);
  public static final TestAndPresetType PORT_ROYAL_PERFORMANCE_STRESS_TEST =
          TestDb.getTest(BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType SLING_SHOT_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.CUSTOM);
  /**
   * For SLING_SHOT the variant is carried entirely by the preset: DX_11, ES_30 and ES_31, each
   * with and without an UNLIMITED form. All seven constants share one family.
   */
  public static final TestAndPresetType SLING_SHOT_DX_11 =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.DX_11);
  public static final TestAndPresetType SLING_SHOT_DX_11_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.DX_11_UNLIMITED);
  public static final TestAndPresetType SLING_SHOT_ES_30 =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_30);
  public static final TestAndPresetType SLING_SHOT_ES_31 =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_31);
  public static final TestAndPresetType SLING_SHOT_ES_30_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_30_UNLIMITED);
  public static final TestAndPresetType SLING_SHOT_ES_31_UNLIMITED =
      TestDb.getTest(BenchmarkTestFamily.SLING_SHOT, Preset.ES_31_UNLIMITED);
  /**
   * The battery run is again a family of its own, PCMA_WORK_BATTERY, paired with the same DEFAULT
   * preset as PCMA_WORK.
   */
  public static final TestAndPresetType PCMA_WORK_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT);
  public static final TestAndPresetType PCMA_WORK_BATTERY_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_BATTERY, Preset.DEFAULT);
  public static final TestAndPresetType FIRE_STRIKE_CUSTOM =
      TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE, Preset.CUSTOM);
  /**
   * Passes the same DM11_TEST and PERFORMANCE arguments as DM11_PERFORMANCE, so both names resolve
   * through an identical lookup.
   */
  public static final TestAndPresetType DM11_TEST_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DM11_TEST, Preset.PERFORMANCE);
  public static final TestAndPresetType DM06_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.DM06_TEST, Preset.DEFAULT);
  public static final TestAndPresetType DM03_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.DM03_TEST, Preset.DEFAULT);
  public static final TestAndPresetType DMV_TEST_PERFORMANCE =
      TestDb.getTest(BenchmarkTestFamily.DMV_TEST, Preset.PERFORMANCE);
  /**
   * Passes the same PCM7_TEST and DEFAULT arguments as PCM7 at the top, so the two names resolve
   * through an identical lookup.
   */
  public static final TestAndPresetType PCM7_TEST_DEFAULT =
      TestDb.getTest(BenchmarkTestFamily.PCM7_TEST, Preset.DEFAULT);
  /**
   * The three PCM10 variants differ by family and all use DEFAULT. This is unlike TIME_SPY, where
   * the variant is chosen by the preset.
   */
  public static final TestAndPresetType PCM10_EXPRESS =
      TestDb.getTest(BenchmarkTestFamily.PCM10_EXPRESS_BENCHMARK, Preset.DEFAULT);
  public static final TestAndPresetType PCM10_EXTENDED =
      TestDb.getTest(BenchmarkTestFamily.PCM10_EXTENDED_BENCHMARK, Preset.DEFAULT);
  public static final TestAndPresetType PCM10_BENCHMARK =
      TestDb.getTest(BenchmarkTestFamily.PCM10_BENCHMARK, Preset.DEFAULT);
}
