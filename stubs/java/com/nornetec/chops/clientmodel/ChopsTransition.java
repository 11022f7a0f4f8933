// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.collect.ImmutableMap;

/**
 * A change from one client state to the next.
 */
public final class ChopsTransition {

    private final ChopsState oldState;
    private final ChopsState newState;

    public ChopsTransition(ChopsState oldState, ChopsState newState) {
        this.oldState = oldState;
        this.newState = newState;
    }

    public ChopsState getNewState() {
        return newState;
    }

    public boolean didOverallStateChange() {
        return oldState.getOverallState() != newState.getOverallState();
    }

    public boolean isFromTo(OverallState from, OverallState to) {
        return oldState.getOverallState() == from && newState.getOverallState() == to;
    }

    public OverallState getOverallState() {
        return newState.getOverallState();
    }

    public ImmutableMap<ChopsDlcToProductBindingKey, InstallState> getDlcInstallStateMap() {
        return newState.getDlcInstallStateMap();
    }

    public boolean isNowWorkingOnDlcs() {
        return newState.getOverallState() == OverallState.WORKING_ON_DLCS;
    }

    /**
     * True for the one transition that ends a discovery.
     */
    public boolean isStopDiscovery() {
        return oldState.isDiscovering() && !newState.isDiscovering();
    }

    public Progress getProgress() {
        return newState.getProgress();
    }

    @Override
    public String toString() {
        return oldState.getOverallState() + " -> " + newState;
    }
}
