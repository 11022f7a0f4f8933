// Stand-in for the device-list library (outside code): keeps what the configuration builds it with.
package com.nornetec.sereia.service.impl;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;

public class DeviceListServiceImpl implements DeviceListService {

    private final Product product;
    private final MyDeviceInfo deviceInfo;
    private final DataProvider dataProvider;

    public DeviceListServiceImpl(Product product, MyDeviceInfo deviceInfo, DataProvider dataProvider) {
        this.product = product;
        this.deviceInfo = deviceInfo;
        this.dataProvider = dataProvider;
    }
}
