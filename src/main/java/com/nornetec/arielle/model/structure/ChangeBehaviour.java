/*
 * A one-constant enum that SettingTemplate stores as each setting's change behaviour.
 */
package com.nornetec.arielle.model.structure;

/**
 * What changing a setting does to the others.
 */
public enum ChangeBehaviour {
    NO_BEHAVIOUR
}
