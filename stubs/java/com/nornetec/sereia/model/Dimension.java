// Stand-in for the device-list library's model (outside code): only what the configuration calls.
package com.nornetec.sereia.model;

public class Dimension {

    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
