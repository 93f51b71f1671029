/*
 * Is the VKP80-III variant of the VKP80 driver, reusing the whole base class under the "vkp80_3"
 * id but never offering a SecurityApi.
 */
package ru.torteza.hardware.pos.vkp80_3;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.vkp80.Api {

	public Api(SerialPort port, PosPrtOptions options, Logger log) {
        super(port, options, "vkp80_3", log);
	}

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        super(port, options, "vkp80_3", log);
    }

	/**
	 * This override skips the lazy handshake entirely, but the inherited process() still runs it.
	 */
	@Override
	public SecurityApi getSecurityApi() { return null;}
}
