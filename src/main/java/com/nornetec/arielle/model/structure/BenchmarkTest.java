/*
 * A test definition is read from JSON through the annotated constructor, which turns absent lists
 * into empty ones. It answers two lookups: the preset template for a test and preset, and an
 * integer test-level setting with a fallback. Both scan their list in order and take the first
 * match, so a later duplicate is never seen.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;

/**
 * The definition of a test family: its version, test-level settings and one template per preset.
 */
public class BenchmarkTest {
    private final BenchmarkTestFamily family;
    private final Version version;
    private final ImmutableList<ConcreteSetting> settings;
    private final ImmutableList<PresetTemplate> presetTemplates;

    @JsonCreator
    public BenchmarkTest(@JsonProperty("family") BenchmarkTestFamily family, @JsonProperty("version") Version version,
                         @JsonProperty("settings") ImmutableList<ConcreteSetting> settings,
                         @JsonProperty("presets") ImmutableList<PresetTemplate> presetTemplates) {
        this.family = family;
        this.version = version;
        // A missing "settings" or "presets" property arrives as null; empty lists keep the stream
        // lookups below from failing on it.
        this.settings = settings == null ? ImmutableList.of() : settings;
        this.presetTemplates = presetTemplates == null ? ImmutableList.of() : presetTemplates;
    }

    public BenchmarkTestFamily getFamily() {
        return family;
    }

    public Version getVersion() {
        return version;
    }

    public ImmutableList<ConcreteSetting> getSettings() {
        return settings;
    }

    public ImmutableList<PresetTemplate> getPresetTemplates() {
        return presetTemplates;
    }

    /**
     * Throws IllegalArgumentException when the test defines no template for the test's preset.
     */
    public PresetTemplate getPresetTemplate(TestAndPresetType test) {
        // Only the preset is compared, not the family, so the caller must pass a test of this
        // family.
        return presetTemplates.stream()
                .filter(p -> p.getPreset() == test.getPreset())
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no preset template for " + test));
    }

    /**
     * The test-level setting's value, or the default when the test has no such setting.
     */
    public int getIntSetting(SettingType type, int defaultValue) {
        // When two settings share a type, the first wins. With no match, defaultValue comes back
        // unchanged, so getIntSetting(type, 3) gives 3.
        return settings.stream()
                .filter(s -> s.getType() == type)
                .findFirst()
                .map(ConcreteSetting::getIntValue)
                .orElse(defaultValue);
    }
}
