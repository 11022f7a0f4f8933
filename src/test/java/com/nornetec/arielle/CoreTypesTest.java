/*
 * Tests the process-wide catalogue of benchmark tests, families and presets, the Version parser,
 * and JSON handling of Guava immutable collections. The first test uses reflection to walk every
 * public constant of AllTestAndPresetTypes and checks that each one is the same instance TestDb
 * returns by family and preset and by constant name. The family test covers battery-test pairing,
 * case-sensitive camel-case parsing and per-product lists. The Version test traces parsing,
 * padding, bitness flavours and numeric ordering. The JSON test checks the exact text written for
 * versions and that malformed input gives null.
 */
package com.nornetec.arielle;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoreTypesTest {

    @Test
    public void everyTestConstantIsTheCanonicalTestOfItsFamilyAndPreset() throws Exception {
        int count = 0;
        // getFields returns only public fields, inherited ones included, so a constant that is not
        // public would escape this check.
        for (Field field : AllTestAndPresetTypes.class.getFields()) {
            // The declared type must be exactly TestAndPresetType; a field declared with a subtype
            // or supertype is skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == TestAndPresetType.class) {
                // Static fields are read with a null receiver.
                TestAndPresetType test = (TestAndPresetType) field.get(null);
                assertNotNull(field.getName(), test);
                // assertSame checks identity, so an equal but separate instance from the lookup
                // still fails.
                assertSame(field.getName(), test, TestDb.getTest(test.getBenchmarkTestFamily(), test.getPreset()));
                assertSame(test, TestDb.getTestByJavaConstantName(test.getJavaConstantName()));
                count++;
            }
        }
        // Guards against the loop passing only because reflection found nothing to check.
        assertTrue(count > 50);
        assertSame(BenchmarkTestFamily.PCM85_WORK_TEST, AllTestAndPresetTypes.PCM85_WORK_TEST_ACCELERATED.getBenchmarkTestFamily());
        assertSame(Preset.ACCELERATED, AllTestAndPresetTypes.PCM85_WORK_TEST_ACCELERATED.getPreset());
        // Loading again keeps the instances.
        TestDb.loadAllBenchmarkTests();
        assertSame(AllTestAndPresetTypes.PCM7, TestDb.getTest(BenchmarkTestFamily.PCM7_TEST, Preset.DEFAULT));
        // Stress tests keep their suffix last, which the runner looks for.
        TestAndPresetType stress = TestDb.getTest(BenchmarkTestFamily.FIRE_STRIKE_STRESS_TEST, Preset.PERFORMANCE);
        // The preset name sits between FIRE_STRIKE and the STRESS_TEST suffix, so the suffix stays
        // at the end of the name.
        assertEquals("FIRE_STRIKE_PERFORMANCE_STRESS_TEST", stress.toString());
        assertSame(stress, TestDb.getTestByJavaConstantName("FIRE_STRIKE_PERFORMANCE_STRESS_TEST"));
    }

    @Test
    public void familiesPairBatteryTestsAndListByProduct() {
        // Going from the battery family back to its base family gives PCM8_WORK_TEST as the first
        // element.
        assertEquals(BenchmarkTestFamily.PCM8_WORK_TEST,
                BenchmarkTestFamily.findComplementaryTestBaseTests(BenchmarkTestFamily.PCM8_WORK_BATTERY_TEST).iterator().next());
        assertTrue(BenchmarkTestFamily.findComplementaryTests(BenchmarkTestFamily.ICE_STORM).contains(BenchmarkTestFamily.ICE_STORM_BATTERY));
        // A family can list itself among its complementary tests, while TIME_SPY has none at all.
        assertTrue(BenchmarkTestFamily.findComplementaryTests(BenchmarkTestFamily.PCM10_BATTERYLIFE_IDLE_BENCHMARK)
                .contains(BenchmarkTestFamily.PCM10_BATTERYLIFE_IDLE_BENCHMARK));
        assertTrue(BenchmarkTestFamily.findComplementaryTests(BenchmarkTestFamily.TIME_SPY).isEmpty());

        assertSame(BenchmarkTestFamily.TIME_SPY, BenchmarkTestFamily.tryParseCamelCaseName("TimeSpy"));
        // Parsing is case-sensitive, and both a wrong case and null give UNKNOWN rather than an
        // exception.
        assertSame(BenchmarkTestFamily.UNKNOWN, BenchmarkTestFamily.tryParseCamelCaseName("timespy"));
        assertSame(BenchmarkTestFamily.UNKNOWN, BenchmarkTestFamily.tryParseCamelCaseName(null));
        // The single-product form derives the name from the product's short name.
        assertEquals("Pcmark7", BenchmarkTestFamily.PCM7_TEST.getCamelCaseName());

        ImmutableList<BenchmarkTestFamily> dm = BenchmarkTestFamily.getByProduct(Product.DM);
        assertTrue(dm.contains(BenchmarkTestFamily.FIRE_STRIKE));
        // The product list keeps a fixed order, with FIRE_STRIKE before TIME_SPY.
        assertTrue(dm.indexOf(BenchmarkTestFamily.FIRE_STRIKE) < dm.indexOf(BenchmarkTestFamily.TIME_SPY));
        // A family can belong to several products, since FIRE_STRIKE also appears under PCMARK_10.
        assertTrue(BenchmarkTestFamily.getByProduct(Product.PCMARK_10).contains(BenchmarkTestFamily.FIRE_STRIKE));
        assertFalse(BenchmarkTestFamily.PCM8_TESTS.contains(BenchmarkTestFamily.PCM8_OPENCL_TEST));
        assertTrue(BenchmarkTestFamily.getByProduct(Product.PCMARK_E).isEmpty());
        assertSame(BenchmarkTestFamily.PCM7_TEST, BenchmarkTestFamily.getUniqueByProduct(Product.PCMARK_7));
        assertTrue(BenchmarkTestFamily.TIME_SPY.isDmTest());
        assertFalse(BenchmarkTestFamily.PCM10_BENCHMARK.isDmTest());
        // PCM8_HOME_TEST defaults to ACCELERATED, so not every family defaults to the same preset.
        assertSame(Preset.ACCELERATED, BenchmarkTestFamily.PCM8_HOME_TEST.getDefaultPreset());
    }

    @Test
    public void versionParsesComponentsFlavourAndOrder() {
        // The text after the space is the flavour: it sets bitness and toString keeps it, but
        // getVersionString drops it.
        Version v = new Version("1.2.3 s64");
        assertEquals(1, v.getMajor());
        assertEquals(2, v.getMinor());
        assertEquals(3, v.getBuildNumber());
        assertEquals("1.2.3", v.getVersionString());
        // Asking for four components pads the missing ones with zeros, so 1.2.3 becomes 1.2.3.0.
        assertEquals("1.2.3.0", v.getVersionString(4));
        assertEquals("1.2.3 s64", v.toString());
        assertEquals("1.2.3", v.getWithoutFlavor().toString());
        assertEquals(Version.Bitness.BIT64, v.getBitness());
        assertEquals(Version.Bitness.ARM, new Version("1.0 sARM").getBitness());
        assertEquals(Version.Bitness.BIT32, new Version("1.0 32").getBitness());
        assertEquals(Version.Bitness.UNKNOWN, new Version("1.0").getBitness());

        // Components compare as numbers, not text, so 10 beats 9 even though 1.9.9 has more parts.
        assertTrue(new Version("1.10").isGreaterThan(new Version("1.9.9")));
        // Missing components count as zero, so 1.2 equals 1.2.0 and is not greater than it.
        assertFalse(new Version("1.2").isGreaterThan(new Version("1.2.0")));
        assertTrue(new Version("1.2").isGreaterThanOrEquals(new Version(1, 2, 0)));
        // An all-zero version and an empty string are both invalid, while a large build number is
        // valid.
        assertFalse(new Version(0, 0, 0, 0).isValid());
        assertFalse(new Version("").isValid());
        assertTrue(new Version("10.0.19041").isValid());
        // A component that is not a number reads as 0 instead of throwing.
        assertEquals(0, new Version("x.4").getMajor());
    }

    @Test
    public void jsonRoundTripsImmutableCollectionsAndVersions() throws Exception {
        ImmutableList<Version> list = ImmutableList.of(new Version("1.0.2 s64"), new Version(2, 1));
        String json = JsonUtil.serializeObjectToJsonString(list);
        // Versions serialise as JSON strings; the flavour is kept, and a two-part version stays
        // two parts.
        assertEquals("[\"1.0.2 s64\",\"2.1\"]", json);
        ImmutableList<Version> back = JsonUtil.getCommonMapper().readValue(json, new TypeReference<ImmutableList<Version>>() {
        });
        assertEquals(list, back);
        // Malformed JSON gives null rather than an exception.
        assertEquals(null, JsonUtil.deserialize("{not json", ImmutableList.class));
    }
}
