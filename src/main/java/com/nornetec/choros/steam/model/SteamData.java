/*
 * A map from Steam DLC name to mutable install flags and a download progress, with every public
 * method synchronized on the instance. Any update creates the entry for its name if needed, and no
 * entry is ever removed. A definite launcher answer resets the transient flags, each other updater
 * changes one field, and the queries return immutable snapshots.
 */
package com.nornetec.choros.steam.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

/**
 * What the Steam service knows of each Steam DLC from the launcher's replies and its own
 * commands. Used by the launcher reader and the poller threads.
 */
public class SteamData {

    /**
     * A mutable record for one DLC, read and written only under the SteamData lock.
     */
    private static final class Entry {
        private boolean installed;
        private boolean owned;
        private boolean manuallyStarted;
        private boolean uninstalling;
        private int progress;
    }

    /**
     * Keyed by Steam name in a plain HashMap, so query results come in no fixed order.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * A definite answer of the launcher; it ends a started install or uninstall.
     */
    public synchronized void updateInternalInstallState(String steamName, boolean installed, boolean owned) {
        Entry entry = entry(steamName);
        entry.installed = installed;
        entry.owned = owned;
        entry.manuallyStarted = false;
        entry.uninstalling = false;
        // Progress is set to 100 when installed and to 0 otherwise, which drops any partial
        // download value.
        entry.progress = installed ? 100 : 0;
    }

    public synchronized void updateInternalInstallState(String steamName, int progress) {
        entry(steamName).progress = progress;
    }

    public synchronized void updateInternalInstallStateManuallyStarted(String steamName, boolean started) {
        entry(steamName).manuallyStarted = started;
    }

    public synchronized void updateInternalInstallStateUninstalling(String steamName, boolean uninstalling) {
        entry(steamName).uninstalling = uninstalling;
    }

    public synchronized boolean isManuallyStarted(String steamName) {
        // An unknown name answers false without creating an entry.
        return entries.containsKey(steamName) && entries.get(steamName).manuallyStarted;
    }

    public synchronized ImmutableSet<String> getUninstallingDlcs() {
        return entries.entrySet().stream().filter(e -> e.getValue().uninstalling).map(Map.Entry::getKey)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Owned or being installed, and not installed: the DLCs whose download progress is asked for.
     */
    public synchronized ImmutableList<String> getNotInstalledDlcs() {
        return entries.entrySet().stream().filter(e -> !e.getValue().installed && (e.getValue().owned || e.getValue().manuallyStarted))
                .map(Map.Entry::getKey).collect(ImmutableList.toImmutableList());
    }

    private Entry entry(String steamName) {
        // Creates a blank entry on first use, with all flags false and progress 0.
        return entries.computeIfAbsent(steamName, name -> new Entry());
    }
}
