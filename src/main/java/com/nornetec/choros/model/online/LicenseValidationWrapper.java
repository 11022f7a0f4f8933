/*
 * The message is null until a reply fills it, so check for null before testing the "error" prefix.
 */
package com.nornetec.choros.model.online;

/**
 * JSON wrapper of the license validator's reply; the message holds the XML reply, or a text
 * starting with "error".
 */
public class LicenseValidationWrapper {

    private String message;

    public String getMessage() {
        return message;
    }
}
