/*
 * Immutable record of a device found during a search: the serial port it answered on, its
 * description, and an optional identity string that the two-argument constructor leaves null.
 * DeviceSearcher matches earlier results to ports by the port's name.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.SerialPort;

public final class ConnectedDevice {

	private final SerialPort port;
	private final DeviceDescription description;
	private final String identity;

	public ConnectedDevice(SerialPort serialPort, DeviceDescription description) {
		this(serialPort, description, null);
	}

	public ConnectedDevice(SerialPort serialPort, DeviceDescription description, String identity) {
		this.port = serialPort;
		this.description = description;
		this.identity = identity;
	}

	public final DeviceDescription getDescription() {
		return description;
	}

	public final SerialPort getPort() {
		return port;
	}

	private String getIdentity() {
		return identity;
	}

	@Override
	public final String toString() {
		return "ConnectedDevice{" + "port=" + port + ", description=" + description + ", identity=" + identity + '}';
	}
}
