/*
 * Builds scanner objects: serial scanners that run as threads, a keyboard scanner, a scanner that
 * does nothing, and a Newland scanner. create and createNewland return null for a null type or for
 * any type they do not handle, so callers must check the result before using it.
 */
package ru.torteza.hardware.device.scanner;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.cino.CinoScanner;
import ru.torteza.hardware.device.scanner.metrologic.MetrologicScanner;
import ru.torteza.hardware.device.scanner.metrologic.MetrologicTextScanner;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика устройств сканирования штрихкодов
 */
public final class ScannerFactory {

	public static ScannerThread create(DeviceType type, SerialPort port, ScannerOptions options, DeviceInfoConsumer consumer) {
		// The guard is needed because a switch on a null enum throws NullPointerException.
		if (type == null)
			return null;
		switch (type) {
			case MetrologicScanner:
				return new MetrologicScanner(port, options, consumer);
			case MetrologicScannerText:
				return new MetrologicTextScanner(port, options, consumer);
			case CinoScanner:
				return new CinoScanner(port, options, consumer);
		}
		return null;
	}

	public static ScannerBase createKeyboard(ScannerOptions options, DeviceInfoConsumer consumer) {
		return new ru.torteza.hardware.device.scanner.keyboard.KeyboardScanner(options, consumer);
	}

	public static ScannerBase createVoid(DeviceInfoConsumer consumer) {
		return new VoidScanner(null);
	}

	public static ScannerBase createNewland(DeviceType type, SerialPort port, DeviceInfoConsumer consumer) {
		if (type == null)
			return null;
		try {
			switch (type) {
				case NewlandScanner:
					return new ru.torteza.hardware.device.scanner.keyboard.event.newland.NewlandScanner(port, consumer);
			}
		} catch (Throwable ex) {
			// Throwable is caught, so even a linkage error while building the Newland scanner is
			// logged here and turned into a null result.
			Logger.getLogger("barcode").error("Error on create barcode scanner", ex);
		}
		return null;
	}
}
