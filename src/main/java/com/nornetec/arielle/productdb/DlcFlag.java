package com.nornetec.arielle.productdb;

/**
 * Flags a DlcDefinition can list in its flags set.
 */
public enum DlcFlag {
    /**
     * Part of the main program: installable with any licence.
     */
    MAIN_PROGRAM
}
