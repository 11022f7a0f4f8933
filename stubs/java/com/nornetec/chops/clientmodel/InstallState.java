// Stand-in for the maker's DLC update client library (com.nornetec.chops), written from its callers.
package com.nornetec.chops.clientmodel;

/**
 * The install state of one DLC. The client itself reports NOT_AVAILABLE (known, neither installed
 * nor offered), INSTALL_AVAILABLE, INSTALLING, INSTALLED, UPDATE_REQUIRED (a newer version is
 * offered, or an installed file is missing or damaged) and UNINSTALL_PENDING (being removed); the
 * others are set by its users (Steam, licence, product state).
 */
public enum InstallState {
    NOT_DISCOVERED,
    NOT_AVAILABLE,
    NOT_OWNED,
    INSTALL_AVAILABLE,
    INSTALLING,
    INSTALLED,
    UNINSTALL_PENDING,
    FIXED_INSTALL,
    UPGRADE_REQUIRED,
    UPDATE_REQUIRED,
    UPDATE_REQUIRED_CHAINED,
    NOT_AVAILABLE_DUE_TO_LICENSE;

    /**
     * Offered and not installed.
     */
    public boolean isInstallable() {
        return this == INSTALL_AVAILABLE;
    }

    /**
     * Installing it would install or update it.
     */
    public boolean isUpdateable() {
        return this == INSTALL_AVAILABLE || this == UPDATE_REQUIRED || this == UPDATE_REQUIRED_CHAINED;
    }
}
