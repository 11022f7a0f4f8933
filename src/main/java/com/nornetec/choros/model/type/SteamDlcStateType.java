/*
 * Eight data-free constants that cover a DLC from unavailable or unowned, through installing, to
 * needing an upgrade.
 */
package com.nornetec.choros.model.type;

/**
 * State of a DLC as the Steam launcher reports it.
 */
public enum SteamDlcStateType {
    NOT_AVAILABLE,
    NOT_OWNED,
    INSTALL_AVAILABLE,
    INSTALLING,
    INSTALLED,
    UNINSTALL_PENDING,
    FIXED_INSTALL,
    UPGRADE_REQUIRED
}
