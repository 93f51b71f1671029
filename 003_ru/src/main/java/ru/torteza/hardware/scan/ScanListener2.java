/*
 * Receives scan progress: start when a scan begins, update with the scanner's own live maps after
 * each change, and finish at its end.
 */
package ru.torteza.hardware.scan;

import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;

public interface ScanListener2 {
	public void start();

	public void update(Map<BasePort, DeviceType> preferredDevices, Map<BasePort, DeviceType> foundDevices, Set<BasePort> detectedPorts,
			boolean preferred);

	public void finish();
}
