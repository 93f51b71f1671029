/*
 * Holds one process-wide scanner: setInstance stores it, and getInstance returns null until it is
 * called.
 */
package ru.torteza.hardware.device.scanner;

public abstract class ScannerBase implements BarcodeScanner2 {
	private static ScannerBase instance;

	public static ScannerBase getInstance() {
		return instance;
	}

	public static void setInstance(ScannerBase scanner) {
		instance = scanner;
	}
}
