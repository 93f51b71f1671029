/*
 * Immutable bundle of a device type name, a serial port and register options; none of the three is
 * checked for null.
 */
package ru.torteza.hdw.dev.printer.kkm;

import ru.torteza.io.serial.SerialPort;

public final class KkmConfiguration {

	private final String type;
	private final SerialPort port;
	private final KkmOptions options;

	public KkmConfiguration(String type, SerialPort port, KkmOptions options) {
		this.type = type;
		this.port = port;
		this.options = options;
	}

	public final KkmOptions getOptions() {
		return options;
	}

	public final String getType() {
		return type;
	}

	public final SerialPort getPort() {
		return port;
	}

	@Override
	public final String toString() {
		// The label reads KkmPrtConfiguration rather than the class name, which matters when
		// searching logs.
		return "KkmPrtConfiguration{" +
				"type='" + type + '\'' +
				", port=" + port +
				", options=" + options +
				'}';
	}
}
