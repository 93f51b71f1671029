/*
 * Lets any object report the DeviceType it belongs to.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

public interface DeviceTypeProvider {
	DeviceType getDeviceType();
}
