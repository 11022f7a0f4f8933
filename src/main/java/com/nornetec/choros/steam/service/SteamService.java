/*
 * Declares the Steam integration contract: the command and reply names exchanged with the
 * launcher, and operations to fetch an authentication ticket, install or uninstall a DLC by its
 * CHOPS name, read the combined DLC state and map a DLC to an install state or local version.
 */
package com.nornetec.choros.steam.service;

import com.nornetec.arielle.model.Version;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.choros.service.SteamInstallListener;
import com.nornetec.choros.steam.model.SteamState;

import fi.iki.elonen.NanoWebSocketServer;

public interface SteamService {

    /**
     * Command names are sent to the launcher, with ':' and a Steam DLC name appended for install,
     * uninstall and progress; message names are the prefixes that identify reply lines.
     */
    String COMMAND_GETTICKET = "getTicket";
    String COMMAND_INSTALL = "installDlc";
    String COMMAND_UNINSTALL = "uninstallDlc";
    String COMMAND_GETDLCS = "getDlcs";
    String COMMAND_GETPROGRESS = "getProgress";
    String MESSAGE_TICKET = "ticket";
    String MESSAGE_INSTALLED = "installed";
    String MESSAGE_UNINSTALLED = "uninstalled";
    String MESSAGE_DLCS = "dlcs";
    String MESSAGE_PROGRESS = "progress";

    String getTicket();

    void installDlc(String chopsDlcName, SteamInstallListener listener, NanoWebSocketServer.WebSocket socket, long messageID);

    void uninstallDlc(String chopsDlcName, SteamInstallListener listener, NanoWebSocketServer.WebSocket socket, long messageID);

    SteamState getState();

    void setSteamStateListener(SteamInstallListener listener);

    void setGettingDlc(String storeUrl, String viewUrl);

    InstallState getChopsInstallState(String chopsDlcName);

    Version getVersion(String dlcName);

}
