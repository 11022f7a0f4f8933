/*
 * Holds two fixed lists of integrated GPU entries, one called Haswell and one called Ivy Bridge.
 * Each entry carries only a name, which getName returns.
 */
package com.nornetec.izzy.results.systeminfo;

import com.google.common.collect.ImmutableList;

/**
 * Integrated GPU families that get special handling. A GPU belongs to a family when its name
 * contains one of the names below (case-sensitive).
 */
public class BlacklistedGpu {

    /**
     * Six entries. ImmutableList cannot be changed, so this shared static list is read-only for
     * every caller.
     */
    public static final ImmutableList<BlacklistedGpu> listOfHaswellDevices = ImmutableList.of(
            new BlacklistedGpu("HD Graphics 4200"),
            new BlacklistedGpu("HD Graphics 4400"),
            new BlacklistedGpu("HD Graphics 4600"),
            new BlacklistedGpu("HD Graphics 5000"),
            new BlacklistedGpu("Iris(TM) Graphics 5100"),
            new BlacklistedGpu("Iris(TM) Pro Graphics 5200"));

    public static final ImmutableList<BlacklistedGpu> listOfIvyBridgeDevices = ImmutableList.of(
            new BlacklistedGpu("HD Graphics 2500"),
            new BlacklistedGpu("HD Graphics 4000"));

    private final String name;

    /**
     * The constructor is private, so the entries in the two static lists are the only instances
     * that can exist.
     */
    private BlacklistedGpu(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
