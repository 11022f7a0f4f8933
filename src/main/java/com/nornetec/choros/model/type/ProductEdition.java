/*
 * Product editions; BASIC is the only one declared here.
 */
package com.nornetec.choros.model.type;

public enum ProductEdition {
    BASIC
}
