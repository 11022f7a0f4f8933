/*
 * Describes one display output. The full constructor works out the current resolution once: the
 * desktop rectangle size when it is positive, otherwise the largest offered mode, otherwise 0x0.
 * setResolution can overwrite that value later. The no-argument constructor leaves every field
 * null except the mode list, which starts empty.
 */
package com.nornetec.izzy.results.systeminfo;

import com.google.common.collect.ImmutableList;

/**
 * One display output: its name, place on the desktop, rotation, and the modes it offers. Its
 * resolution is the desktop size from its position, or its largest mode when the position has
 * no size.
 */
public class DisplayDevice {

    private String deviceName;
    private DisplayPosition position;
    private DisplayRotation rotation;
    private boolean attachedToDesktop;
    private ImmutableList<DisplayResolution> resolutions = ImmutableList.of();
    private DisplayResolution resolution;

    public DisplayDevice() {
    }

    public DisplayDevice(String deviceName, DisplayPosition position, DisplayRotation rotation,
                         boolean attachedToDesktop, ImmutableList<DisplayResolution> modes) {
        this.deviceName = deviceName;
        this.position = position;
        this.rotation = rotation;
        this.attachedToDesktop = attachedToDesktop;
        this.resolutions = modes;
        // Both dimensions must be positive. A position built from missing rectangle text is 0x0,
        // so it falls through to the modes.
        if (position != null && position.getWidth() > 0 && position.getHeight() > 0) {
            this.resolution = new DisplayResolution(position.getWidth(), position.getHeight());
        } else {
            // max uses DisplayResolution order, width first and then height. With modes 1920x1080
            // and 1920x1200 it picks 1920x1200, and 2560x1080 would beat both. An empty mode list
            // gives 0x0, and a null list throws NullPointerException.
            this.resolution = modes.stream().max(DisplayResolution::compareTo).orElse(new DisplayResolution(0, 0));
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DisplayPosition getPosition() {
        return position;
    }

    public DisplayRotation getRotation() {
        return rotation;
    }

    public boolean isAttachedToDesktop() {
        return attachedToDesktop;
    }

    public ImmutableList<DisplayResolution> getResolutions() {
        return resolutions;
    }

    public DisplayResolution getResolution() {
        return resolution;
    }

    public void setResolution(DisplayResolution resolution) {
        this.resolution = resolution;
    }
}
