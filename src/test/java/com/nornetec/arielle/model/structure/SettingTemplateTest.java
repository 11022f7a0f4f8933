/*
 * Checks that setting templates survive a JSON round trip through JsonUtil with their value set,
 * group, order index, visibility and value prototype intact. Also traces the value-set rules:
 * trySet and trySetString return false and keep the old value when new text does not fit the type
 * or the allowed choices.
 */
package com.nornetec.arielle.model.structure;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.JsonUtil;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingTemplateTest {

    /**
     * The UI sends application settings back as JSON, which must give the same templates.
     */
    @Test
    public void templatesRoundTripThroughUiJson() {
        // The true argument together with the choice list limits the value to en or fi, which the
        // round trip must preserve.
        TextValue language = new TextValue("en", true, ImmutableList.of(new SelectableValue<>("en", null, "English"),
                new SelectableValue<>("fi", null, "Suomi")));
        SettingTemplate languageTemplate = new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.LANGUAGE, language,
                ChangeBehaviour.NO_BEHAVIOUR, false, "options", 3, null, null, false);
        SettingTemplate resolution = new SettingTemplate(SettingClassifier.INTERNAL, SettingType.RENDERING_RESOLUTION,
                new IntegerArrayValue(new Integer[]{1920, 1080}), ChangeBehaviour.NO_BEHAVIOUR, true, "rendering_quality", 1, null, null, false);
        // The four-argument form reads back as visible, with the BOOLEAN prototype.
        SettingTemplate loop = new SettingTemplate(SettingClassifier.USER_EDITABLE_REGULAR, SettingType.LOOP, new BooleanValue(),
                ChangeBehaviour.NO_BEHAVIOUR);

        // Written as a list but read back as an array, so element order is what pairs the
        // templates.
        String json = JsonUtil.serialize(ImmutableList.of(languageTemplate, resolution, loop));
        SettingTemplate[] read = JsonUtil.deserialize(json, SettingTemplate[].class);

        assertEquals(3, read.length);
        assertEquals("en", read[0].getStringValue());
        assertEquals("options", read[0].getGroup());
        assertEquals(3, read[0].getOrderIndex());
        // Accepting fi shows the choice list was restored, not just the current value.
        assertTrue(read[0].getValueSet().trySetString("fi"));
        assertArrayEquals(new Integer[]{1920, 1080}, (Integer[]) read[1].getValue());
        assertFalse(read[1].isVisible());
        assertEquals(ValuePrototype.BOOLEAN, read[2].getValuePrototype());
        assertTrue(read[2].isVisible());
    }

    @Test
    public void valueSetsKeepTheirValueWhenTheNewOneDoesNotFit() {
        TextValue restricted = new TextValue("en", true, ImmutableList.of(new SelectableValue<>("en", null, "English")));
        // A value outside the choices is refused and en stays; with false and an empty list, any
        // text is accepted.
        assertFalse(restricted.trySetString("de"));
        assertEquals("en", restricted.getValue());
        assertTrue(new TextValue("1920x1080", false, ImmutableList.of()).trySetString("800x600"));

        BooleanValue flag = new BooleanValue(true);
        assertFalse(flag.trySetString("en"));
        // A boolean value refuses both non-boolean text and an integer, and keeps true.
        assertFalse(flag.trySet(1));
        assertEquals(Boolean.TRUE, flag.getValue());

        IntegerArrayValue resolution = new IntegerArrayValue(new Integer[]{1920, 1080});
        assertFalse(resolution.trySetString("wide"));
        // Exactly two numbers are needed, so text with no numbers and three numbers are both
        // refused.
        assertFalse(resolution.trySetString("1,2,3"));
        // An x separator is accepted, and the stored text uses a comma.
        assertTrue(resolution.trySetString("2560x1440"));
        assertEquals("2560,1440", resolution.getStringValue());
    }
}
