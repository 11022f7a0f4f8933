/*
 * Checks the classpath-backed definition repository against the DM definitions that come with the
 * tests. It covers the ordered DLC list and its licence flags, preset templates with their
 * settings and workloads, and the names that score formulas may use. It also covers the exceptions
 * for absent definitions and the size and kind helpers of DlcProvidedTestFlag. Lookups take a
 * ProductVersionKey or a BenchmarkTestKey for product DM at APP_VERSION, and TestDb maps between
 * test types, result types and Java constant names.
 */
package com.nornetec.arielle.productdb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.structure.WorkloadTemplate;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ClasspathBenchmarkTestDefRepositoryTest {
    private static final Version APP_VERSION = new Version("1.0.0 s64");
    /**
     * Matches an identifier that starts with a letter or underscore; group 2 captures an opening
     * parenthesis after it, spaces allowed, so checkNames can tell a function call from a
     * variable. In "max(GT1, 2)" it finds "max" with group 2 set and "GT1" without it, and the
     * digit 2 starts no match.
     */
    private static final Pattern NAME = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*(\\()?");

    private final ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());

    @Test
    public void dlcDefinitionsOfDmInOrderWithCanonicalTestsAndLicences() {
        ImmutableList<DlcDefinition> dlcs = repository.findDlcDefinitions(new ProductVersionKey(Product.DM, APP_VERSION));

        // The order matters: later lines take Time Spy from index 0 and the main program from
        // index 5.
        assertEquals(ImmutableList.of("time-spy-test", "fire-strike-test", "night-raid-test", "3dm-win-x64", "3dm-linux-x64", "systeminfo"),
                dlcs.stream().map(DlcDefinition::getDlcName).collect(ImmutableList.toImmutableList()));
        DlcProvidedBenchmarkTest timeSpy = dlcs.get(0).getProvidedBenchmarkTests().get(0);
        assertSame(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE, timeSpy.getBenchmarkTest());
        assertSame(AllTestAndPresetTypes.TIME_SPY_CUSTOM, timeSpy.getCustomTest());
        // The default stress test is held as a Java constant name, so it goes through TestDb
        // before the identity check.
        assertSame(AllTestAndPresetTypes.TIME_SPY_PERFORMANCE_STRESS_TEST, TestDb.getTestByJavaConstantName(timeSpy.getDefaultStressTest()));
        assertTrue(dlcs.get(5).getFlags().contains(DlcFlag.MAIN_PROGRAM));
        // The PERFORMANCE presets need a BASIC licence, all others ADVANCED.
        for (DlcDefinition dlc : dlcs) {
            for (DlcProvidedBenchmarkTest test : dlc.getProvidedBenchmarkTests()) {
                DlcProvidedTestFlag expected = test.getBenchmarkTest().getPreset() == Preset.PERFORMANCE
                        ? DlcProvidedTestFlag.BASIC_LICENSE : DlcProvidedTestFlag.ADVANCED_LICENSE;
                assertEquals(test.getBenchmarkTest().toString(), expected, test.getLicenseRequirement());
            }
        }
    }

    @Test
    public void majorMinorKeyFindsTheSameDefinitionsAndOtherVersionsNone() {
        // A key with only major and minor version 1.0 finds the same six DLCs as "1.0.0 s64",
        // while version 2.3.0 and the VRMARK product give an empty list rather than an exception.
        assertEquals(6, repository.findDlcDefinitions(new ProductVersionKey(Product.DM, new Version(1, 0))).size());
        assertTrue(repository.findDlcDefinitions(new ProductVersionKey(Product.DM, new Version("2.3.0 s64"))).isEmpty());
        assertTrue(new ClasspathBenchmarkTestDefRepository().findDlcDefinitions(new ProductVersionKey(Product.VRMARK, APP_VERSION)).isEmpty());
    }

    @Test
    public void presetTemplatesWorkloadsAndTestSettings() {
        BenchmarkTest timeSpy = repository.get(new BenchmarkTestKey(Product.DM, APP_VERSION, AllTestAndPresetTypes.TIME_SPY_EXTREME));
        PresetTemplate extreme = timeSpy.getPresetTemplate(AllTestAndPresetTypes.TIME_SPY_EXTREME);

        assertEquals(Preset.EXTREME, extreme.getPreset());
        assertArrayEquals(new Integer[]{3840, 2160}, (Integer[]) extreme.getSettings().get(0).getValue());
        WorkloadTemplate cpu = extreme.getWorkloadSets().get(2).getWorkloads().get(0);
        assertTrue(cpu.getType().name().contains("TIME_SPY_CPU"));
        // The launch binary is stored as the path relative to the DLC.
        ConcreteSetting launchBinary = cpu.getSettings().stream().filter(s -> s.getType() == SettingType.LAUNCH_BINARY).findFirst().get();
        assertEquals("bin/workload", launchBinary.getStringValue());
        // getIntSetting falls back to its second argument only when the setting is absent:
        // LOOP_COUNT is defined as 1, so the default 5 is ignored; GPU_COUNT is not defined, so 5
        // comes back; the stress test defines its own LOOP_COUNT of 20.
        assertEquals(1, timeSpy.getIntSetting(SettingType.LOOP_COUNT, 5));
        assertEquals(5, timeSpy.getIntSetting(SettingType.GPU_COUNT, 5));
        assertEquals(20, repository.get(new BenchmarkTestKey(Product.DM, APP_VERSION, AllTestAndPresetTypes.TIME_SPY_PERFORMANCE_STRESS_TEST))
                .getIntSetting(SettingType.LOOP_COUNT, 1));
    }

    @Test
    public void eachRepositoryCallGivesFreshTemplates() {
        BenchmarkTestKey key = new BenchmarkTestKey(Product.DM, APP_VERSION, AllTestAndPresetTypes.TIME_SPY_CUSTOM);
        // Changes the first setting's value in place through its value set; the next get must
        // still give 2560 by 1440, so each call builds its templates anew and an edit never
        // reaches the repository.
        repository.get(key).getPresetTemplate(AllTestAndPresetTypes.TIME_SPY_CUSTOM).getSettings().get(0).getValueSet().trySetString("800,600");

        assertArrayEquals(new Integer[]{2560, 1440},
                (Integer[]) repository.get(key).getPresetTemplate(AllTestAndPresetTypes.TIME_SPY_CUSTOM).getSettings().get(0).getValue());
    }

    /**
     * Every provided test has formulas whose names are its workloads' results, the per-loop average
     * fps series (as the evaluator binds it) or names defined before, and whose typed run-level
     * scores belong to the test's preset.
     */
    @Test
    public void formulasOfEveryProvidedTestUseOnlyKnownNames() {
        for (DlcDefinition dlc : repository.findDlcDefinitions(new ProductVersionKey(Product.DM, APP_VERSION))) {
            for (DlcProvidedBenchmarkTest provided : dlc.getProvidedBenchmarkTests()) {
                TestAndPresetType test = provided.getBenchmarkTest();
                BenchmarkTestKey key = new BenchmarkTestKey(Product.DM, APP_VERSION, test);
                // A fresh set for each provided test, so names from one test's formulas never
                // count as known for the next.
                Set<String> known = new HashSet<>(ImmutableSet.of("Benchmark_FPS_FRAMES_PER_SECOND_AVG_PER_LOOP"));
                for (WorkloadSetTemplate set : repository.get(key).getPresetTemplate(test).getWorkloadSets()) {
                    // Each workload type's camel-case name maps to its result type, whose Java
                    // constant name is how formulas refer to that workload's result.
                    set.getWorkloads().forEach(w -> known.add(TestDb.getResultTypeByCamelCaseName(w.getType().getName()).getJavaConstantName()));
                }
                ScoreFormulas formulas = repository.findScoreFormulas(key);
                assertTrue(test.toString(), !formulas.getWholeRunFormulas().isEmpty());
                // Pass formulas are checked first against the same set, so whole-run formulas may
                // use names the pass formulas defined.
                checkNames(test, formulas.getPassFormula(), known);
                checkNames(test, formulas.getWholeRunFormulas(), known);
                // Keys that are not result types are skipped here; checkNames has already required
                // them to be lower case.
                formulas.getWholeRunFormulas().keySet().stream().map(TestDb::findResultTypeByJavaConstantName)
                        .filter(type -> type != null)
                        .forEach(type -> assertEquals(type.toString(), test.getPreset(), type.getPreset()));
            }
        }
    }

    private static void checkNames(TestAndPresetType test, Map<String, String> formulas, Set<String> known) {
        // Entries are visited in the map's iteration order, and a key becomes known only after its
        // own formula is checked, so a formula may not use its own name or one defined later.
        for (Map.Entry<String, String> formula : formulas.entrySet()) {
            Matcher names = NAME.matcher(formula.getValue());
            while (names.find()) {
                // Function names are followed by a parenthesis.
                assertTrue(test + ": " + formula.getKey() + " uses " + names.group(1),
                        names.group(2) != null || known.contains(names.group(1)));
            }
            // A key that names no result type must be all lower case; a key that is a result type
            // must belong to the same benchmark test family as the test.
            ResultType type = TestDb.findResultTypeByJavaConstantName(formula.getKey());
            assertTrue(formula.getKey(), type == null ? formula.getKey().equals(formula.getKey().toLowerCase())
                    : type.getBenchmarkTestFamily() == test.getBenchmarkTestFamily());
            known.add(formula.getKey());
        }
    }

    @Test
    public void missingDefinitionsThrowUnchecked() {
        try {
            // PORT_ROYAL_PERFORMANCE has no DM definition here, so get throws
            // IllegalArgumentException with a message instead of returning null.
            repository.get(new BenchmarkTestKey(Product.DM, APP_VERSION, AllTestAndPresetTypes.PORT_ROYAL_PERFORMANCE));
            fail();
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
        try {
            // FIRE_STRIKE_EXTREME has no formulas here; the check in the handler confirms that
            // FIRE_STRIKE_SCORE_X is not a result type either.
            repository.findScoreFormulas(new BenchmarkTestKey(Product.DM, APP_VERSION, AllTestAndPresetTypes.FIRE_STRIKE_EXTREME));
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(TestDb.findResultTypeByJavaConstantName("FIRE_STRIKE_SCORE_X"));
        }
    }

    @Test
    public void flagGbCountAndKinds() {
        // getGBCount gives the size named by the flag, 1.5 for VRAM_1_5_GB and 2.0 for RAM_2_GB,
        // and 0.0 for a flag such as DX_FEATURE_LEVEL_11 that names no size; each flag shown has
        // exactly one of the kinds tested below.
        assertEquals(1.5, DlcProvidedTestFlag.VRAM_1_5_GB.getGBCount(), 0);
        assertEquals(2.0, DlcProvidedTestFlag.RAM_2_GB.getGBCount(), 0);
        assertEquals(0.0, DlcProvidedTestFlag.DX_FEATURE_LEVEL_11.getGBCount(), 0);
        assertTrue(DlcProvidedTestFlag.VRAM_4_GB.isVramFlag() && !DlcProvidedTestFlag.VRAM_4_GB.isRamFlag());
        assertTrue(DlcProvidedTestFlag.RAM_2_GB.isRamFlag() && !DlcProvidedTestFlag.RAM_2_GB.isVramFlag());
        assertTrue(DlcProvidedTestFlag.VERSION_1_0.isVersionFlag() && !DlcProvidedTestFlag.VRAM_1_GB.isVersionFlag());
    }
}
