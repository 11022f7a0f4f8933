/*
 * Backs the settings of a run with an insertion-ordered map from raw name to setting; lookups by
 * type scan the values in that order.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.SettingType;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a run, set or workload, keyed by raw name, so a setting replaces the one of the
 * same type while UNKNOWN settings of different raw names live side by side.
 */
final class Settings {
    private final Map<String, ConcreteSetting> byRawName = new LinkedHashMap<>();

    void set(ConcreteSetting setting) {
        byRawName.put(setting.getRawName(), setting);
    }

    ConcreteSetting getByType(SettingType type) {
        for (ConcreteSetting setting : byRawName.values()) {
            // The first setting of the type in insertion order wins; for UNKNOWN, several settings
            // may match.
            if (setting.getType() == type) {
                return setting;
            }
        }
        return null;
    }

    void removeByType(SettingType type) {
        // Removes every setting of the type, so all UNKNOWN entries go together.
        byRawName.values().removeIf(setting -> setting.getType() == type);
    }

    ImmutableList<ConcreteSetting> list() {
        return ImmutableList.copyOf(byRawName.values());
    }

    /**
     * These settings with the given ones laid over them (same raw name: the given one wins).
     */
    ImmutableList<ConcreteSetting> overlaidWith(ImmutableList<ConcreteSetting> overrides) {
        // Works on a copy and leaves these settings unchanged. An override keeps the position of
        // the entry it replaces, and new names go to the end: base a, b with overrides b', c gives
        // a, b', c.
        Map<String, ConcreteSetting> merged = new LinkedHashMap<>(byRawName);
        for (ConcreteSetting setting : overrides) {
            merged.put(setting.getRawName(), setting);
        }
        return ImmutableList.copyOf(merged.values());
    }
}
