/*
 * Is the VKP80 SX variant of the VKP80 driver, kept under the "vkp80sx" id. It offers no
 * SecurityApi, adds barcode printing through EscPosUtils.printQR and swaps the base image routine
 * for EscPosUtils.printImageAlg2, and both of these write to the inherited port.
 */
package ru.torteza.hardware.pos.vkp80sx;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.vkp80.Api implements BarcodeApi {

	public Api(SerialPort port, PosPrtOptions options, Logger log) {
        super(port, options, "vkp80sx", log);
	}

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        super(port, options, "vkp80sx", log);
    }

	@Override
	public SecurityApi getSecurityApi() { return null;}

	@Override
	public int getSupportedTypes() {
		// Returns the fixed value 0x01 whatever device is connected.
		return 0x01;
	}

	@Override
	public BarcodeApi getBarcodeApi() {
		return this;
	}

	@Override
	public void printBarcode(String data) throws IOException  {
		// The data string goes unchanged to the QR routine on the inherited port.
		EscPosUtils.printQR(port, data);
	}

	/**
	 * Replaces the inherited image routine, passing path, size and the inherited log straight to
	 * EscPosUtils.printImageAlg2.
	 */
	@Override
	protected void _printImage(File path, int size) throws IOException, WrongImageException, InterruptedException {
		EscPosUtils.printImageAlg2(port, path, size, log);
	}
}
