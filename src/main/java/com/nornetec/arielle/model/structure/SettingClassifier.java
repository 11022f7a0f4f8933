/*
 * Tells whether a setting is meant for the user or internal; SettingTemplate.isVisible hides
 * INTERNAL ones.
 */
package com.nornetec.arielle.model.structure;

public enum SettingClassifier {
    /**
     * Shown to the user and editable.
     */
    USER_EDITABLE_REGULAR,
    /**
     * Read by the program only, never shown.
     */
    INTERNAL
}
