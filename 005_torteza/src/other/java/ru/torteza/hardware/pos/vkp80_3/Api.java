/*
 * Reuses the VKP80 driver under printer id "vkp80_3", with both port constructors forwarding to
 * the parent. It always reports no security API, so getSecurityApi never starts the challenge
 * exchange.
 */
package ru.torteza.hardware.pos.vkp80_3;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.vkp80.Api{

	public Api(SerialPort port, PosPrtOptions options, Logger log) {
		super(port, options, "vkp80_3",  log);
	}

	public Api(UsbPort port, PosPrtOptions options, Logger log) {
		super(port, options, "vkp80_3", log);
	}

	@Override
	public SecurityApi getSecurityApi() {
		return null;
	}
}
