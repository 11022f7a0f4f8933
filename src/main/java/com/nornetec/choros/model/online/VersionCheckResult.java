/*
 * Mutable bean; latestVersion starts empty, so a reply without a version reads as empty unless a
 * setter stores null, while onlineResult stays null until set.
 */
package com.nornetec.choros.model.online;

/**
 * Reply of the application update check; the latest version is empty when the server named none.
 */
public class VersionCheckResult {

    private String latestVersion = "";
    private OnlineResult onlineResult;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public OnlineResult getOnlineResult() {
        return onlineResult;
    }

    public void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }
}
