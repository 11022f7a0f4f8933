/*
 * Stores the run's info items in a map keyed by type, so each type holds at most one item, and
 * listing follows first insertion order.
 */
package com.nornetec.arielle.model;

import com.nornetec.arielle.model.types.InfoItemType;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application facts of a run (version, name, start time, run id), at most one per type.
 */
public class ApplicationInfo {
    private final Map<InfoItemType, InfoItem> items = new LinkedHashMap<>();

    /**
     * Null when the run has no item of that type.
     */
    public InfoItem getInfoItem(InfoItemType type) {
        return items.get(type);
    }

    /**
     * Replaces the item of the same type.
     */
    public void setInfo(InfoItem item) {
        // A replaced item keeps the position of the one it replaces in the list from getInfoItems.
        items.put(item.getType(), item);
    }

    public ImmutableList<InfoItem> getInfoItems() {
        return ImmutableList.copyOf(items.values());
    }
}
