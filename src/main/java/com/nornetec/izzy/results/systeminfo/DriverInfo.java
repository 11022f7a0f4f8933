/*
 * Immutable record of one GPU driver, held by GraphicsProcessingUnit. The constructor checks
 * nothing, so object fields may be passed as null and are returned as given.
 */
package com.nornetec.izzy.results.systeminfo;

import java.time.LocalDate;

/**
 * A GPU driver's name, version, date (may be null) and whether it is certified.
 */
public class DriverInfo {

    private final String name;
    private final String version;
    /**
     * LocalDate holds the day only, with no time or time zone.
     */
    private final LocalDate date;
    private final boolean whqlAccepted;

    public DriverInfo(String name, String version, LocalDate date, boolean whqlAccepted) {
        this.name = name;
        this.version = version;
        this.date = date;
        this.whqlAccepted = whqlAccepted;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public LocalDate getDate() {
        return date;
    }

    public boolean isWhqlAccepted() {
        return whqlAccepted;
    }
}
