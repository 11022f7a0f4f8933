/*
 * Names the value kinds; ValueSet subclasses report one of these from getPrototype.
 */
package com.nornetec.arielle.model.structure;

/**
 * The kind of value a value set holds.
 */
public enum ValuePrototype {
    BOOLEAN,
    INTEGER,
    FLOAT,
    TEXT,
    INTEGER_ARRAY
}
