/*
 * Couples a device type with a port of any Port subtype. The constructor rejects a null type or a
 * null port with IllegalArgumentException, and neither field is reassigned afterwards.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

public class DevicePort<T extends Port> {
	private DeviceType deviceType;
	private T port;

	public DevicePort(DeviceType deviceType, T port) {
		if (deviceType == null) {
			throw new IllegalArgumentException("Не указан тип устройства");
		}
		if (port == null) {
			throw new IllegalArgumentException("Не указан порт");
		}
		this.deviceType = deviceType;
		this.port = port;
	}

	public final DeviceType getDeviceType() {
		return this.deviceType;
	}

	public final T getPort() {
		return this.port;
	}
}
