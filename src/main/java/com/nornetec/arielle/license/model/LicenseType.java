/*
 * Lists the licence levels a run environment can have; DEV is the only one.
 */
package com.nornetec.arielle.license.model;

/**
 * Licence level given to the run environment.
 */
public enum LicenseType {
    DEV
}
