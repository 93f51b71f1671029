/*
 * Decides whether the scanner may probe a port for a given device type.
 */
package ru.torteza.hardware.scan;

import ru.torteza.hardware.device.DeviceType;

public interface DeviceFilter {
	public boolean isAllowed(DeviceType type);
}
