// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

/**
 * IDLE -> DISCOVERING -> DISCOVERY_SUCCESS -> IDLE_DISCOVERY_DONE, then WORKING_ON_DLCS and back
 * to IDLE_DISCOVERY_DONE for each DLC command (and by itself for newer sideloaded packages).
 */
public enum OverallState {
    /**
     * Before the first discovery.
     */
    IDLE(true, false),
    DISCOVERING(false, true),
    DISCOVERY_SUCCESS(false, false),
    IDLE_DISCOVERY_DONE(true, false),
    WORKING_ON_DLCS(false, false);

    private final boolean idle;
    private final boolean discovering;

    OverallState(boolean idle, boolean discovering) {
        this.idle = idle;
        this.discovering = discovering;
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isDiscovering() {
        return discovering;
    }
}
