// Stand-in for the device-list library (outside code). Nothing in the project calls a member of it.
package com.nornetec.sereia.service;

public interface DeviceListService {
}
