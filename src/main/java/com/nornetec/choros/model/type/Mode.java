/*
 * The two modes the application can run in, DEV or PRODUCTION.
 */
package com.nornetec.choros.model.type;

/**
 * Application mode, read from the "mode" key of application.properties.
 */
public enum Mode {
    DEV,
    PRODUCTION
}
