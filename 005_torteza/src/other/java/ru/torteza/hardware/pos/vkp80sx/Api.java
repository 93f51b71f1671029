/*
 * Variant of the VKP80 driver under printer id "vkp80sx" that disables the security API and adds
 * barcode output. Barcode data is printed as a QR code on the inherited port, and the
 * supported-types mask is fixed at 0x01. Image printing is replaced by EscPosUtils.printImageAlg2,
 * which uses the inherited port and logger.
 */
package ru.torteza.hardware.pos.vkp80sx;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.BarcodeApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.vkp80.Api implements BarcodeApi {

	public Api(SerialPort port, PosPrtOptions options, Logger log) {
		super(port, options, "vkp80sx",  log);
	}

	public Api(UsbPort port, PosPrtOptions options, Logger log) {
		super(port, options, "vkp80sx", log);
	}
	
	@Override
	public SecurityApi getSecurityApi() {
		return null;
	}

	@Override
	public int getSupportedTypes() {
		return 0x01;
	}

	@Override
	public BarcodeApi getBarcodeApi() {
		return this;
	}

	@Override
	public void printBarocode(String data) throws IOException {
		EscPosUtils.printQR(port, data);
	}

	@Override
	protected void _printImage(File path, int size)
			throws IOException, WrongImageException, InterruptedException {
		EscPosUtils.printImageAlg2(port, path, size, log);
	}
}
