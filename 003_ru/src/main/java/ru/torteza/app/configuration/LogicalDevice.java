/*
 * Pairs a device type with a logical name and exposes the type through DeviceTypeProvider. The
 * constructor rejects a null for either value.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;

public final class LogicalDevice implements DeviceTypeProvider {

	private DeviceType deviceType;
	private String logicalName;


	/**
	 * Both checks run before any field is set, so a built instance holds neither a null type nor a
	 * null name. An empty name still passes.
	 */
	private LogicalDevice(DeviceType deviceType, String logicalName) {
		if (deviceType == null) {
			throw new IllegalArgumentException("Не указан тип устройства");
		}

		if (logicalName == null) {
			throw new IllegalArgumentException("Не указано название устройсва");
		}

		this.deviceType = deviceType;
		this.logicalName = logicalName;
	}


	@Override
	public final DeviceType getDeviceType() {
		return deviceType;
	}


	private String getLogicalName() {
		return logicalName;
	}

}
