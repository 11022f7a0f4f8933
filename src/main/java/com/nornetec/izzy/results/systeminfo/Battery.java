/*
 * Immutable value object for one battery's scanner-reported readings, all stored as strings
 * through a single eleven-argument constructor and exposed by getters only.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * One battery as the system information scanner reports it. All values are kept as the text the
 * scanner wrote; wear is a rounded percentage or "".
 */
public class Battery {

    /**
     * Fields are final and there are no setters, so the readings never change after construction.
     */
    private final String caption;
    private final String fullChargedCapacity;
    private final String chemistry;
    private final String designedCapacity;
    private final String deviceName;
    private final String manufactureName;
    private final String uniqueId;
    private final String remainingCapacity;
    private final String voltage;
    private final String cycleCount;
    private final String wear;

    /**
     * Parameters are positional and all of type String, so swapping two of them, such as the
     * designed and full-charged capacities, still compiles; keep call sites in this order. Nothing
     * is validated, and nulls are stored as given.
     */
    public Battery(String caption, String fullChargedCapacity, String chemistry, String designedCapacity,
                   String deviceName, String manufactureName, String uniqueId, String remainingCapacity,
                   String voltage, String cycleCount, String wear) {
        this.caption = caption;
        this.fullChargedCapacity = fullChargedCapacity;
        this.chemistry = chemistry;
        this.designedCapacity = designedCapacity;
        this.deviceName = deviceName;
        this.manufactureName = manufactureName;
        this.uniqueId = uniqueId;
        this.remainingCapacity = remainingCapacity;
        this.voltage = voltage;
        this.cycleCount = cycleCount;
        this.wear = wear;
    }

    public String getCaption() {
        return caption;
    }

    public String getFullChargedCapacity() {
        return fullChargedCapacity;
    }

    public String getChemistry() {
        return chemistry;
    }

    public String getDesignedCapacity() {
        return designedCapacity;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getRemainingCapacity() {
        return remainingCapacity;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getCycleCount() {
        return cycleCount;
    }

    /**
     * Returned exactly as passed in; this class does not compute wear from the capacities.
     */
    public String getWear() {
        return wear;
    }
}
