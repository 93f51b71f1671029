package ru.torteza.hardware.device;

/**
 *  Provides generic Device information.
 */
public interface DeviceInfoProvider {

    /**
     * Returns the DeviceInfo describing the device behind this provider.
     */
    DeviceInfo getDeviceInfo();
}
