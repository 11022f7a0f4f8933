/*
 * An immutable pair that SteamUtil.setGettingDlc writes as JSON and getGetState reads back; the
 * annotated constructor maps the keys storeUrl and viewUrl.
 */
package com.nornetec.choros.steam.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A DLC the user went to get in the Steam store: the store link and the page to show once it is
 * there.
 */
public final class SteamGetState {

    private final String storeUrl;
    private final String viewUrl;

    /**
     * Either value may be null, and nothing here checks them.
     */
    @JsonCreator
    public SteamGetState(@JsonProperty("storeUrl") String storeUrl, @JsonProperty("viewUrl") String viewUrl) {
        this.storeUrl = storeUrl;
        this.viewUrl = viewUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }
}
