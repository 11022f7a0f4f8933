package com.nornetec.choros.steam.model;

import com.nornetec.arielle.model.Version;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

/**
 * The product's Steam DLCs: each test DLC is sold as "&lt;product name&gt; &lt;chops name&gt;".
 * Store links are {@code steam://install/<name>} (free) and {@code steam://store/<name>} (full),
 * with the Steam name URL-encoded.
 */
public final class SteamConstants {

    public static final Version VERSION_ZERO = new Version(0, 0, 0, 0);

    /**
     * Reads the product name when the class is first initialised, so the list does not follow any
     * later change to the product.
     */
    public static final ImmutableList<SteamDlcData> STEAM_DLC_DATAS = Stream.of("time-spy-test", "fire-strike-test", "night-raid-test")
            .map(chopsName -> new SteamDlcData(chopsName, ApplicationData.getProduct().getName() + " " + chopsName))
            .collect(ImmutableList.toImmutableList());

    private static final String FREE_URL = "steam://install/";
    private static final String FULL_URL = "steam://store/";

    private SteamConstants() {
    }

    /**
     * Null when the link is not a Steam install or store link.
     */
    public static String getDlcNameFromStoreUrl(String storeUrl) {
        if (storeUrl == null) {
            return null;
        }
        String encoded = storeUrl.startsWith(FREE_URL) ? storeUrl.substring(FREE_URL.length())
                : storeUrl.startsWith(FULL_URL) ? storeUrl.substring(FULL_URL.length()) : null;
        return encoded == null ? null : URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Null for a name that is not a Steam DLC of the product.
     */
    public static String getChopsDlcNameFromSteamDlcName(String steamDlcName) {
        return STEAM_DLC_DATAS.stream().filter(d -> d.getSteamDlcName().equals(steamDlcName))
                .map(SteamDlcData::getChopsDlcName).findFirst().orElse(null);
    }

    /**
     * Null for a DLC not sold on Steam. Each DLC has one Steam name, so the Steam data is not
     * needed to choose.
     */
    public static String getSteamDlcNameFromChopsDlcName(SteamData steamData, String chopsDlcName) {
        // The steamData argument is never read.
        return STEAM_DLC_DATAS.stream().filter(d -> d.getChopsDlcName().equals(chopsDlcName))
                .map(SteamDlcData::getSteamDlcName).findFirst().orElse(null);
    }

    public static StoreUrls getStoreUrlsFromSteamDlcName(String steamDlcName) {
        // URLEncoder turns spaces into "+", so "X time-spy-test" becomes "X+time-spy-test" in both
        // links, and URLDecoder reverses this in getDlcNameFromStoreUrl.
        String encoded = URLEncoder.encode(steamDlcName, StandardCharsets.UTF_8);
        return new StoreUrls(FREE_URL + encoded, FULL_URL + encoded);
    }
}
