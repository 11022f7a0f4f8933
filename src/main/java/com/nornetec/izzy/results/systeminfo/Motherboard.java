/*
 * A mutable holder for one machine's firmware and board identity as plain strings, with the memory
 * description kept as a separate Memory object. Every field starts null and changes only through
 * its setter, since there is no constructor logic and no validation. Nothing is parsed or
 * normalised here, so callers read back exactly the text that was stored, and any value never set
 * stays null.
 */
package com.nornetec.izzy.results.systeminfo;

/**
 * BIOS, board, system, chassis and chipset strings as the scanner reports them, plus the system
 * memory.
 */
public class Motherboard {

    /**
     * The BIOS fields are free text, so the date is not a date type and is not checked for format;
     * two sources that write the same date differently will not compare equal.
     */
    private String biosVendor;
    private String biosVersion;
    private String biosDate;
    /**
     * Board vendor and model are stored apart from the system manufacturer and product fields
     * below, so a board and the machine it sits in can report different makers.
     */
    private String mainboardVendor;
    private String mainboardModel;
    /**
     * Nothing in this class fills name from the other fields; it stays null unless setName is
     * called.
     */
    private String name;
    /**
     * Serial number and UUID are kept as text, so an empty or placeholder value is stored as given
     * rather than rejected.
     */
    private String systemManufacturer;
    private String systemProductName;
    private String systemVersion;
    private String systemSerialNumber;
    private String systemUuid;
    /**
     * Chassis type is a string rather than an enum, so an unknown type needs no code change but
     * also gets no checking.
     */
    private String chassisManufacturer;
    private String chassisType;
    private String chassisSerialNumber;
    /**
     * Each bridge has four independent strings, so any one of them can be set while the others
     * remain null.
     */
    private String northBridgeModel;
    private String northBridgeVendor;
    private String northBridgeRevision;
    private String northBridgeName;
    /**
     * The south-bridge fields mirror the north-bridge ones and are likewise separate, so one
     * bridge can be filled without touching the other.
     */
    private String southBridgeModel;
    private String southBridgeVendor;
    private String southBridgeRevision;
    private String southBridgeName;
    /**
     * Held by reference, so a caller that changes the Memory object after setMemory also changes
     * what getMemory returns.
     */
    private Memory memory;

    public Memory getMemory() {
        return memory;
    }

    /**
     * Stores the reference as given, so null is accepted and later makes getMemory return null.
     */
    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    public String getBiosVendor() {
        return biosVendor;
    }

    public void setBiosVendor(String biosVendor) {
        this.biosVendor = biosVendor;
    }

    public String getBiosVersion() {
        return biosVersion;
    }

    public void setBiosVersion(String biosVersion) {
        this.biosVersion = biosVersion;
    }

    public String getBiosDate() {
        return biosDate;
    }

    public void setBiosDate(String biosDate) {
        this.biosDate = biosDate;
    }

    public String getMainboardVendor() {
        return mainboardVendor;
    }

    public void setMainboardVendor(String mainboardVendor) {
        this.mainboardVendor = mainboardVendor;
    }

    public String getMainboardModel() {
        return mainboardModel;
    }

    public void setMainboardModel(String mainboardModel) {
        this.mainboardModel = mainboardModel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSystemManufacturer() {
        return systemManufacturer;
    }

    public void setSystemManufacturer(String systemManufacturer) {
        this.systemManufacturer = systemManufacturer;
    }

    public String getSystemProductName() {
        return systemProductName;
    }

    public void setSystemProductName(String systemProductName) {
        this.systemProductName = systemProductName;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemSerialNumber() {
        return systemSerialNumber;
    }

    public void setSystemSerialNumber(String systemSerialNumber) {
        this.systemSerialNumber = systemSerialNumber;
    }

    public String getSystemUuid() {
        return systemUuid;
    }

    public void setSystemUuid(String systemUuid) {
        this.systemUuid = systemUuid;
    }

    public String getChassisManufacturer() {
        return chassisManufacturer;
    }

    public void setChassisManufacturer(String chassisManufacturer) {
        this.chassisManufacturer = chassisManufacturer;
    }

    public String getChassisType() {
        return chassisType;
    }

    public void setChassisType(String chassisType) {
        this.chassisType = chassisType;
    }

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public void setChassisSerialNumber(String chassisSerialNumber) {
        this.chassisSerialNumber = chassisSerialNumber;
    }

    public String getNorthBridgeModel() {
        return northBridgeModel;
    }

    public void setNorthBridgeModel(String northBridgeModel) {
        this.northBridgeModel = northBridgeModel;
    }

    public String getNorthBridgeVendor() {
        return northBridgeVendor;
    }

    public void setNorthBridgeVendor(String northBridgeVendor) {
        this.northBridgeVendor = northBridgeVendor;
    }

    public String getNorthBridgeRevision() {
        return northBridgeRevision;
    }

    public void setNorthBridgeRevision(String northBridgeRevision) {
        this.northBridgeRevision = northBridgeRevision;
    }

    public String getNorthBridgeName() {
        return northBridgeName;
    }

    public void setNorthBridgeName(String northBridgeName) {
        this.northBridgeName = northBridgeName;
    }

    public String getSouthBridgeModel() {
        return southBridgeModel;
    }

    public void setSouthBridgeModel(String southBridgeModel) {
        this.southBridgeModel = southBridgeModel;
    }

    public String getSouthBridgeVendor() {
        return southBridgeVendor;
    }

    public void setSouthBridgeVendor(String southBridgeVendor) {
        this.southBridgeVendor = southBridgeVendor;
    }

    public String getSouthBridgeRevision() {
        return southBridgeRevision;
    }

    public void setSouthBridgeRevision(String southBridgeRevision) {
        this.southBridgeRevision = southBridgeRevision;
    }

    public String getSouthBridgeName() {
        return southBridgeName;
    }

    public void setSouthBridgeName(String southBridgeName) {
        this.southBridgeName = southBridgeName;
    }
}
