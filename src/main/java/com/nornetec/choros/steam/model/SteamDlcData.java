/*
 * An immutable pair of names kept in SteamConstants.STEAM_DLC_DATAS and searched in both
 * directions to translate between chops and Steam DLC names.
 */
package com.nornetec.choros.steam.model;

/**
 * A DLC the product sells on Steam: its chops name and its Steam name.
 */
public final class SteamDlcData {

    private final String chopsDlcName;
    private final String steamDlcName;

    public SteamDlcData(String chopsDlcName, String steamDlcName) {
        this.chopsDlcName = chopsDlcName;
        this.steamDlcName = steamDlcName;
    }

    public String getChopsDlcName() {
        return chopsDlcName;
    }

    public String getSteamDlcName() {
        return steamDlcName;
    }
}
