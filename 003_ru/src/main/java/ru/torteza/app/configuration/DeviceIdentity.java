/*
 * Identifies a device by a required type and an optional serial number. Both constructors reject a
 * null type with IllegalArgumentException, and the serial number may be null and can be replaced
 * later through the setter.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

public final class DeviceIdentity {
	private DeviceType deviceType;
	private String serialNo;

	public DeviceIdentity(DeviceType deviceType) {
		if (deviceType == null) {
			throw new IllegalArgumentException("Не указан тип устройства");
		}
		this.deviceType = deviceType;
	}

	public DeviceIdentity(DeviceType deviceType, String serialNo) {
		if (deviceType == null) {
			throw new IllegalArgumentException("Не указан тип устройства");
		}
		this.serialNo = serialNo;
		this.deviceType = deviceType;
	}

	public final DeviceType getDeviceType() {
		return this.deviceType;
	}

	public final String getSerialNo() {
		return this.serialNo;
	}

	public final void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
