/*
 * Names battery chemistries for the UI; the constant order is the index mapping, so constants must
 * not be reordered or inserted.
 */
package com.nornetec.arielle.model.types.internal;

/**
 * Battery chemistry in the order of the WMI Win32_Battery Chemistry codes 1..8.
 */
public enum BatteryType {
    OTHER("Other"),
    UNKNOWN("Unknown"),
    LEAD_ACID("Lead Acid"),
    NICKEL_CADMIUM("Nickel Cadmium"),
    NICKEL_METAL_HYDRIDE("Nickel Metal Hydride"),
    LITHIUM_ION("Lithium-ion"),
    ZINC_AIR("Zinc air"),
    LITHIUM_POLYMER("Lithium Polymer");

    private final String uiName;

    BatteryType(String uiName) {
        this.uiName = uiName;
    }

    /**
     * The 0-based index (Chemistry code minus one); throws ArrayIndexOutOfBoundsException outside
     * 0..7.
     */
    public static String getUiNameFromIndex(int index) {
        // values() returns a new array on each call; index 5 gives "Lithium-ion".
        return values()[index].uiName;
    }
}
