/*
 * Exposes a setting only through its value rendered as a string.
 */
package com.nornetec.arielle.model;

public interface Setting {

    String getStringValue();
}
