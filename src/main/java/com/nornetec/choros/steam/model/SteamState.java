/*
 * A synchronized map of SteamDlcState by Steam name, kept in the order the names were first added.
 * Each of the four update overloads replaces the whole immutable entry, takes the fields it is not
 * given from the previous entry for that name, and writes through put. Readers get copies:
 * getDlcStates copies the values and clone copies the map, so a snapshot can later be compared
 * with equals.
 */
package com.nornetec.choros.steam.model;

import com.nornetec.arielle.model.Version;
import com.nornetec.choros.model.type.SteamDlcStateType;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Steam DLC states the UI shows (CHOPS_STATE in Steam mode), by Steam name. An update keeps
 * what it doesn't name (version, links); the progress is kept only while INSTALLING.
 */
public class SteamState implements Cloneable {

    /**
     * LinkedHashMap keeps insertion order, and putting a name again does not move it.
     */
    private Map<String, SteamDlcState> dlcStates = new LinkedHashMap<>();

    public synchronized void updateDlcState(String steamName, String chopsName, SteamDlcStateType state, Version version) {
        SteamDlcState old = dlcStates.get(steamName);
        // The previous links and upgrade flag carry over; the first update for a name gets null
        // links and false.
        put(steamName, chopsName, state, progress(old, state), version, old == null ? null : old.getFreeUrl(),
                old == null ? null : old.getFullUrl(), old != null && old.isUpgradeable());
    }

    public synchronized void updateDlcState(String steamName, String chopsName, SteamDlcStateType state, int progress) {
        SteamDlcState old = dlcStates.get(steamName);
        // Takes the progress as given, whatever the state, and keeps the old version.
        put(steamName, chopsName, state, progress, old == null ? null : old.getVersion(), old == null ? null : old.getFreeUrl(),
                old == null ? null : old.getFullUrl(), old != null && old.isUpgradeable());
    }

    public synchronized void updateDlcState(String steamName, String chopsName, SteamDlcStateType state, Version version,
                                            String freeUrl, String fullUrl, boolean upgradeable) {
        put(steamName, chopsName, state, progress(dlcStates.get(steamName), state), version, freeUrl, fullUrl, upgradeable);
    }

    public synchronized void updateDlcState(String steamName, String chopsName, SteamDlcStateType state,
                                            String freeUrl, String fullUrl, boolean upgradeable) {
        SteamDlcState old = dlcStates.get(steamName);
        put(steamName, chopsName, state, progress(old, state), old == null ? null : old.getVersion(), freeUrl, fullUrl, upgradeable);
    }

    /**
     * Null when no DLC has this chops name.
     */
    public synchronized SteamDlcState getDlcState(String chopsName) {
        // Scans the values in insertion order and returns the first with a matching chops name; a
        // null argument matches nothing.
        return dlcStates.values().stream().filter(s -> chopsName != null && chopsName.equals(s.getChopsDlcName())).findFirst().orElse(null);
    }

    public synchronized ImmutableList<SteamDlcState> getDlcStates() {
        return ImmutableList.copyOf(dlcStates.values());
    }

    private static int progress(SteamDlcState old, SteamDlcStateType state) {
        // For example, an entry at 40% that is updated to INSTALLING keeps 40, while one updated
        // to INSTALLED drops to 0.
        return old != null && state == SteamDlcStateType.INSTALLING ? old.getProgress() : 0;
    }

    private void put(String steamName, String chopsName, SteamDlcStateType state, int progress, Version version,
                     String freeUrl, String fullUrl, boolean upgradeable) {
        dlcStates.put(steamName, new SteamDlcState(steamName, chopsName, state, progress, version, freeUrl, fullUrl, upgradeable));
    }

    @Override
    public synchronized SteamState clone() {
        try {
            SteamState copy = (SteamState) super.clone();
            // super.clone would share the map, so the copy gets a map of its own; the
            // SteamDlcState values are immutable and can be shared.
            copy.dlcStates = new LinkedHashMap<>(dlcStates);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public synchronized boolean equals(Object o) {
        // Holds only this object's lock; the other state's lock is taken separately inside its
        // getDlcStates. The values are compared as ordered lists, so insertion order matters.
        return o instanceof SteamState && getDlcStates().equals(((SteamState) o).getDlcStates());
    }

    @Override
    public synchronized int hashCode() {
        return dlcStates.hashCode();
    }

    @Override
    public synchronized String toString() {
        return dlcStates.values().toString();
    }
}
