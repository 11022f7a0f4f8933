/*
 * Tests the result-type catalogue in TestDb: lookup by constant or camel-case name returning one
 * canonical instance, mapping of result types to levels and tests, value formatting for the UI,
 * and enum name and index lookups. A failed find returns null, while the get form throws.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.si.MemoryType;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.testdbloaders.AllTestAndPresetTypes;
import com.nornetec.arielle.model.types.internal.ApiOverheadValueFormatter;
import com.nornetec.arielle.model.types.internal.BatteryType;
import com.nornetec.arielle.util.JsonUtil;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResultTypesTest {

    @Test
    public void catalogueGivesCanonicalTypesByEitherName() {
        ResultType gt1 = TestDb.findResultTypeByJavaConstantName("TIME_SPY_GT1");
        // Both lookups give the same instance, and a JSON round trip also gives that instance
        // back.
        assertSame(gt1, TestDb.getResultTypeByCamelCaseName("TimeSpyGt1"));
        // A workload's own name is the fallback result name of its primary result.
        for (WorkloadType type : ImmutableList.of(WorkloadType.TIME_SPY_CPU, WorkloadType.FIRE_STRIKE_PHYSICS, WorkloadType.NIGHT_RAID_CPU)) {
            // A workload's display name resolves to the result type with the same constant name.
            assertEquals(type.name(), TestDb.getResultTypeByCamelCaseName(type.getName()).getJavaConstantName());
        }
        assertSame(gt1, JsonUtil.deserialize(JsonUtil.serialize(gt1), ResultType.class));
        assertNotNull(AllResultTypes.UNKNOWN);
        // find gives null for an unknown name, while getResultTypeByCamelCaseName throws
        // IllegalArgumentException.
        assertNull(TestDb.findResultTypeByJavaConstantName("NO_SUCH_SCORE"));
        try {
            TestDb.getResultTypeByCamelCaseName("NoSuchScore");
            fail();
        } catch (IllegalArgumentException expected) {
            // the result parser reports this as a failed parse
        }
    }

    @Test
    public void levelsAndTestsOfResults() {
        ResultType overall = TestDb.findResultTypeByJavaConstantName("TIME_SPY_SCORE_X");
        assertEquals(ResultLevelType.OVERALL, overall.getResultBaseType().getResultLevelType());
        // TIME_SPY_SCORE_X belongs only to the extreme preset.
        assertEquals(ImmutableList.of(AllTestAndPresetTypes.TIME_SPY_EXTREME), TestDb.getTestsByResultType(overall));
        assertEquals(ResultLevelType.TEST_OVERALL_SINGLE_PASS,
                TestDb.findResultTypeByJavaConstantName("TIME_SPY_SCORE_FOR_PASS").getResultBaseType().getScoreLevel());
        // Workload results are shared by the presets of their family.
        assertEquals(3, TestDb.getTestsByResultType(TestDb.findResultTypeByJavaConstantName("TIME_SPY_GT2")).size());
        assertTrue(TestDb.getTestsByResultType(AllResultTypes.UNKNOWN).isEmpty());
    }

    @Test
    public void formattersUiStrings() {
        // 1234.5 rounds up to 1235, and fps keeps two decimals, so 59.876 becomes 59.88.
        assertEquals("1235", ResultBaseType.OVERALL_SCORE.getFormatter().formatForUiWithoutSuffixUnit(1234.5));
        assertEquals("59.88", ResultBaseType.FPS.getFormatter().formatForUiWithoutSuffixUnit(59.876));
        assertEquals("fps", ResultBaseType.FPS.getUnitForUi());
        ApiOverheadValueFormatter apiOverhead = (ApiOverheadValueFormatter) ResultBaseType.DRAW_CALLS_PER_SECOND_SCORE.getFormatter();
        // The full form groups thousands with commas; the short form gives millions to two
        // decimals, 12.35.
        assertEquals("12,345,678", apiOverhead.formatNumberForUiForReal(12345678.4));
        assertEquals("12.35", apiOverhead.formatForUiWithoutSuffixUnit(12345678.4));
    }

    @Test
    public void settingTypeNamesAndScannerCodes() {
        assertEquals(SettingType.IS_LOOPING_ENABLED.name(), SettingType.IS_LOOPING_ENABLED.toString());
        assertEquals("launch_binary", SettingType.LAUNCH_BINARY.getName());
        // Scanner code 6 maps to DDR4; an unmapped code gives UNKNOWN rather than an exception.
        assertEquals(MemoryType.DDR4, MemoryType.getByCpuZConstant(6));
        assertEquals(MemoryType.UNKNOWN, MemoryType.getByCpuZConstant(99));
        // Index 5 gives Lithium-ion; a negative index throws.
        assertEquals("Lithium-ion", BatteryType.getUiNameFromIndex(5));
        try {
            BatteryType.getUiNameFromIndex(-1);
            fail();
        } catch (RuntimeException expected) {
            // the parser keeps an empty chemistry
        }
    }
}
