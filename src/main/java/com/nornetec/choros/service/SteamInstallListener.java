/*
 * A two-method callback: one method signals a changed state, the other passes a page URL.
 */
package com.nornetec.choros.service;

/**
 * Told by the Steam service when the Steam DLC state changes or a page should be shown.
 */
public interface SteamInstallListener {

    void stateUpdated();

    void updateUrl(String url);
}
