/*
 * Checks how ConcreteSetting stores a setting value and reads it back as int, boolean, text or
 * integer array, whether it was built from a SettingType with typed values or from a raw name and
 * text. Text is parsed on read, and unknown raw names are kept rather than rejected.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConcreteSettingTest {

    @Test
    public void typedValuesAsTheRunnerAndResultViewReadThem() {
        // The varargs ints become an Integer array, and their text form is joined with a comma and
        // no space.
        ConcreteSetting resolution = new ConcreteSetting(SettingType.RENDERING_RESOLUTION, 1920, 1080);
        assertArrayEquals(new Integer[]{1920, 1080}, resolution.getIntegerArrayValue());
        assertEquals("1920,1080", resolution.getStringValue());
        assertEquals("rendering_resolution", resolution.getRawName());

        assertEquals(2, new ConcreteSetting(SettingType.LOOP_COUNT, 2).getIntValue());
        assertTrue(new ConcreteSetting(SettingType.LOOP, true).getBooleanValue());
        assertEquals("true", new ConcreteSetting(SettingType.LOOP, true).getStringValue());
        assertEquals("bin/workload", new ConcreteSetting(SettingType.LAUNCH_BINARY, "bin/workload").getValue());
    }

    @Test
    public void valuesReadBackAsTextKeepTheirTypes() {
        // The raw name resolves to RENDERING_RESOLUTION, and the space after the comma is
        // tolerated when parsing.
        ConcreteSetting resolution = new ConcreteSetting("rendering_resolution", "2560, 1440");
        assertEquals(SettingType.RENDERING_RESOLUTION, resolution.getType());
        assertArrayEquals(new Integer[]{2560, 1440}, resolution.getIntegerArrayValue());
        assertEquals(1920, new ConcreteSetting("screen_width", "1920").getIntValue());
        // The text 2.0 reads as the int 2.
        assertEquals(2, new ConcreteSetting(SettingType.GPU_COUNT, "2.0").getIntValue());
        assertTrue(new ConcreteSetting("is_windowed", "TRUE").getBooleanValue());
        // Only a case-insensitive true gives true; other text such as yes gives false, not an
        // error.
        assertFalse(new ConcreteSetting("is_windowed", "yes").getBooleanValue());
    }

    @Test
    public void unknownRawNamesAreKeptAndNullTextBecomesEmpty() {
        ConcreteSetting unknown = new ConcreteSetting("legacy_option", "3");
        assertEquals(SettingType.UNKNOWN, unknown.getType());
        assertEquals("legacy_option", unknown.getRawName());
        // Null text is stored as the empty string, so value and units both read as empty rather
        // than null.
        assertEquals("", new ConcreteSetting(SettingType.DEVICE_NAME, (String) null).getValue());
        assertEquals("", new ConcreteSetting(SettingType.DEVICE_NAME, (String) null).getUnits());
    }
}
