// Stand-in for the device-list library (outside code): the data source the configuration supplies.
package com.nornetec.sereia.service;

public interface DataProvider {

    byte[] getData();

    String getImagePath();
}
