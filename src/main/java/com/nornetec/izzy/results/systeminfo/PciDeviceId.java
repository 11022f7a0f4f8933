/*
 * Identifies a PCI device by its numeric device, vendor, subsystem device, subsystem vendor and
 * revision IDs, with optional vendor and subvendor names. It is a plain bean that Jackson can fill
 * through the no-argument constructor and setters. Equality, hashing and toString use only the
 * five numeric IDs. Two instances that differ only in their names are therefore equal and print
 * the same.
 */
package com.nornetec.izzy.results.systeminfo;

public class PciDeviceId {

    private int deviceId;
    private int vendorId;
    private int subDeviceId;
    private int subVendorId;
    private int revision;
    private String subvendorName;
    private String vendorName;

    // needed by jackson...
    public PciDeviceId() {
    }


    /**
     * The names come last and vendor precedes subvendor, so the order differs from the field
     * order; swapping the two strings would go unnoticed by equals.
     */
    public PciDeviceId(int deviceId, int vendorId, int subDeviceId, int subVendorId, int revision,
                       String pciVendorName, String pciSubvendorName) {
        this.deviceId = deviceId;
        this.vendorId = vendorId;
        this.subDeviceId = subDeviceId;
        this.subVendorId = subVendorId;
        this.revision = revision;
        this.vendorName = pciVendorName;
        this.subvendorName = pciSubvendorName;
    }


    public String getSubvendorName() {
        return subvendorName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getSubDeviceId() {
        return subDeviceId;
    }

    public int getSubVendorId() {
        return subVendorId;
    }

    public int getRevision() {
        return revision;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setSubDeviceId(int subDeviceId) {
        this.subDeviceId = subDeviceId;
    }

    public void setSubVendorId(int subVendorId) {
        this.subVendorId = subVendorId;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setSubvendorName(String subvendorName) {
        this.subvendorName = subvendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String toString() {
        return "PciDeviceId{" +
                "deviceId=" + deviceId +
                ", vendorId=" + vendorId +
                ", subDeviceId=" + subDeviceId +
                ", subVendorId=" + subVendorId +
                ", revision=" + revision +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and accepts subclasses.
        if (!(o instanceof PciDeviceId)) return false;
        PciDeviceId that = (PciDeviceId) o;
        if (deviceId != that.deviceId) return false;
        if (revision != that.revision) return false;
        if (subDeviceId != that.subDeviceId) return false;
        if (subVendorId != that.subVendorId) return false;
        if (vendorId != that.vendorId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, with the usual multiplier 31 and
        // wrapping int overflow. For example, deviceId 1 with all other IDs 0 gives 31^4 = 923521.
        int result = deviceId;
        result = 31 * result + vendorId;
        result = 31 * result + subDeviceId;
        result = 31 * result + subVendorId;
        result = 31 * result + revision;
        return result;
    }
}
