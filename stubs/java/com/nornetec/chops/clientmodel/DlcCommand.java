// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

/**
 * Accepted only in IDLE_DISCOVERY_DONE, for a DLC the last discovery found.
 */
public enum DlcCommand {
    /**
     * Installs or updates to the offered version; needs an offer.
     */
    INSTALL,
    /**
     * Restores every file that is missing or differs from the offered package; needs an offer.
     */
    REPAIR,
    /**
     * Removes an installed DLC's files; not for a DLC in a separate folder.
     */
    UNINSTALL
}
