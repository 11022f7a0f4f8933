/*
 * An immutable holder of the two links that SteamConstants.getStoreUrlsFromSteamDlcName builds
 * from the same encoded Steam name.
 */
package com.nornetec.choros.steam.model;

/**
 * Steam links of a DLC: the free install and the store page where it is bought.
 */
public final class StoreUrls {

    private final String freeUrl;
    private final String fullUrl;

    public StoreUrls(String freeUrl, String fullUrl) {
        this.freeUrl = freeUrl;
        this.fullUrl = fullUrl;
    }

    public String getFreeUrl() {
        return freeUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }
}
