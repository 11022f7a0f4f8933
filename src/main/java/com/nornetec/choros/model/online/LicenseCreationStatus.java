/*
 * Outcome field of LicenseCreationResult; ERROR comes with an empty key.
 */
package com.nornetec.choros.model.online;

public enum LicenseCreationStatus {
    OK,
    ERROR
}
