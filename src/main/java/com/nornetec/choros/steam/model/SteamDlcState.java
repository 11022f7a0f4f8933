/*
 * An immutable snapshot of one DLC that SteamState stores and hands out. Jackson serialises it
 * through its getters with keys in alphabetical order and leaves out null links or a null version.
 * Equality over all eight fields lets SteamState.equals compare two states entry by entry.
 */
package com.nornetec.choros.steam.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.Version;
import com.nornetec.choros.model.type.SteamDlcStateType;

import java.util.Objects;

/**
 * One Steam DLC as the UI shows it.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class SteamDlcState {

    private final String steamDlcName;
    private final String chopsDlcName;
    private final SteamDlcStateType state;
    private final int progress;
    private final Version version;
    /**
     * Null until a SteamState update that takes links has been made for this name.
     */
    private final String freeUrl;
    private final String fullUrl;
    private final boolean upgradeable;

    public SteamDlcState(String steamDlcName, String chopsDlcName, SteamDlcStateType state, int progress, Version version,
                         String freeUrl, String fullUrl, boolean upgradeable) {
        this.steamDlcName = steamDlcName;
        this.chopsDlcName = chopsDlcName;
        this.state = state;
        this.progress = progress;
        this.version = version;
        this.freeUrl = freeUrl;
        this.fullUrl = fullUrl;
        this.upgradeable = upgradeable;
    }

    public String getSteamDlcName() {
        return steamDlcName;
    }

    public String getChopsDlcName() {
        return chopsDlcName;
    }

    public SteamDlcStateType getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public Version getVersion() {
        return version;
    }

    public String getFreeUrl() {
        return freeUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public boolean isUpgradeable() {
        return upgradeable;
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, because instanceof is false for it.
        if (!(o instanceof SteamDlcState)) {
            return false;
        }
        SteamDlcState other = (SteamDlcState) o;
        // The primitive and enum comparisons run first; the remaining fields may be null and go
        // through Objects.equals.
        return progress == other.progress && upgradeable == other.upgradeable && state == other.state
                && Objects.equals(steamDlcName, other.steamDlcName) && Objects.equals(chopsDlcName, other.chopsDlcName)
                && Objects.equals(version, other.version) && Objects.equals(freeUrl, other.freeUrl) && Objects.equals(fullUrl, other.fullUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(steamDlcName, chopsDlcName, state, progress, version, freeUrl, fullUrl, upgradeable);
    }

    @Override
    public String toString() {
        // A short log form that shows progress only when above zero and the version only when set,
        // for example "name=INSTALLING 40%".
        return steamDlcName + "=" + state + (progress > 0 ? " " + progress + "%" : "") + (version != null ? " " + version : "");
    }
}
