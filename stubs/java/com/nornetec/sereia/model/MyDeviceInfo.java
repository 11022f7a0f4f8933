// Stand-in for the device-list library's model (outside code): only what the configuration calls.
package com.nornetec.sereia.model;

public class MyDeviceInfo {

    private final String manufacturer;
    private final String model;
    private final String name;
    private final String osVersion;
    private final String deviceId;
    private final Dimension screenSize;

    public MyDeviceInfo(String manufacturer, String model, String name, String osVersion, String deviceId,
            Dimension screenSize) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.name = name;
        this.osVersion = osVersion;
        this.deviceId = deviceId;
        this.screenSize = screenSize;
    }
}
