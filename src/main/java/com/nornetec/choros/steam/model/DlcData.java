/*
 * An immutable value that Jackson builds through the annotated constructor, one for each element
 * of the launcher's dlcs array parsed by SteamUtil.collectDlcData. The chops name is not stored:
 * each call looks it up in SteamConstants, so a Steam name outside the product's list yields null.
 */
package com.nornetec.choros.steam.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.choros.model.type.SteamDlcStateType;

/**
 * One DLC of the launcher's "dlcs" reply: its Steam name, whether the user owns it and has it
 * installed, optionally a state the launcher decided, and whether it is an upgrade.
 */
public final class DlcData {

    private final String dlcName;
    private final boolean owned;
    private final boolean installed;
    private final SteamDlcStateType dlcState;
    private final boolean upgradeable;

    /**
     * The JSON key "name" maps to dlcName; the other keys match the field names.
     */
    @JsonCreator
    public DlcData(@JsonProperty("name") String dlcName, @JsonProperty("owned") boolean owned, @JsonProperty("installed") boolean installed,
                   @JsonProperty("state") SteamDlcStateType dlcState, @JsonProperty("upgradeable") boolean upgradeable) {
        this.dlcName = dlcName;
        this.owned = owned;
        this.installed = installed;
        this.dlcState = dlcState;
        this.upgradeable = upgradeable;
    }

    public String getDlcName() {
        return dlcName;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * Null unless the launcher decided the state itself.
     */
    public SteamDlcStateType getDlcState() {
        return dlcState;
    }

    public boolean isUpgradeable() {
        return upgradeable;
    }

    /**
     * Null for a DLC that is not the product's.
     */
    public String getChopsName() {
        // A linear search over the product's Steam DLCs by exact Steam name; a null dlcName
        // matches none of them.
        return SteamConstants.getChopsDlcNameFromSteamDlcName(dlcName);
    }
}
