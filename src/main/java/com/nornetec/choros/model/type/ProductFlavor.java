/*
 * Two product flavors, STEAM and DESKTOP, with no data attached.
 */
package com.nornetec.choros.model.type;

public enum ProductFlavor {
    STEAM,
    DESKTOP
}
