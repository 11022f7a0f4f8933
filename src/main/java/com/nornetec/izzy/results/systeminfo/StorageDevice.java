/*
 * Holds one storage drive's name, model, capacity in megabytes, type and two write-cache settings
 * as text, for JSON mapping. Values are stored as given with no checks. The no-argument
 * constructor leaves the strings null and the capacity 0. writeCache and writeCacheBufferFlush
 * have only setters here.
 */
package com.nornetec.izzy.results.systeminfo;

@SuppressWarnings("unused")
public class StorageDevice {

    private String driveName;
    private String driveModel;
    private String writeCache;
    private String writeCacheBufferFlush;
    /**
     * A double, so fractional megabytes are kept as passed.
     */
    private double capacityMb;
    private String driveType;

    // JSON
    public StorageDevice() {
    }

    /**
     * Capacity sits between model and the cache strings in this parameter list, unlike the field
     * order, so callers must match positions carefully.
     */
    public StorageDevice(String driveName, String model, double capacityMb, String writeCache, String writeCacheBufferFlush, String driveType) {
        this.driveName = driveName;
        this.driveModel = model;
        this.capacityMb = capacityMb;
        this.writeCache = writeCache;
        this.writeCacheBufferFlush = writeCacheBufferFlush;
        this.driveType = driveType;
    }

    // JSON
    public void setCapacityMb(double capacityMb) {
        this.capacityMb = capacityMb;
    }


    // JSON
    public void setDriveModel(String driveModel) {
        this.driveModel = driveModel;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public void setWriteCache(String writeCache) {
        this.writeCache = writeCache;
    }

    public void setWriteCacheBufferFlush(String writeCacheBufferFlush) {
        this.writeCacheBufferFlush = writeCacheBufferFlush;
    }

    public String getDriveName() {
        return driveName;
    }


    public String getDriveModel() {
        return driveModel;
    }

    public double getCapacityMb() {
        return capacityMb;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }

}
