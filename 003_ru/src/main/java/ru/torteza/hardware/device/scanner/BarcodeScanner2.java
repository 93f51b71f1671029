/*
 * Contract for a barcode scanner: add or remove data listeners and set one scan-event listener.
 */
package ru.torteza.hardware.device.scanner;

public interface BarcodeScanner2 {

	void addListener(ScanDataListener listener);

	void removeListener(ScanDataListener listener);

	void setScanListener(ScanListener2 scanListener);
}
