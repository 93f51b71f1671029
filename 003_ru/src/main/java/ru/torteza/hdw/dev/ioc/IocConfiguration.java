/*
 * Serial-device configuration for the I/O controller, holding the enable flag, driver type and
 * port, all passed on to SerialDevConfig.
 */
package ru.torteza.hdw.dev.ioc;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public final class IocConfiguration extends SerialDevConfig {

	public IocConfiguration(boolean enable, String type, SerialPort port) {
		super(enable, type, port);
	}

	@Override
	public final String toString() {
		return "IocConfiguration{" +
				"enable=" + isEnable() +
				"type=" + getType() +
				"port=" + getPort();
	}

}
