/*
 * Bundles a name with a list of concrete settings, built by Jackson from the "name" and "settings"
 * properties.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;

/**
 * A named set of setting values a test offers ready-made.
 */
public class CuratedSettings {
    private final String name;
    private final ImmutableList<ConcreteSetting> settings;

    @JsonCreator
    public CuratedSettings(@JsonProperty("name") String name, @JsonProperty("settings") ImmutableList<ConcreteSetting> settings) {
        this.name = name;
        // A missing "settings" property gives an empty list, so callers can iterate without a null
        // check. The name is kept as given, even null.
        this.settings = settings == null ? ImmutableList.of() : settings;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<ConcreteSetting> getSettings() {
        return settings;
    }
}
