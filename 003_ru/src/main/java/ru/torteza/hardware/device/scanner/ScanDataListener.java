/*
 * Callback that receives scanned text through onData and a boolean status through onStatus.
 */
package ru.torteza.hardware.device.scanner;

public interface ScanDataListener {

	public void onData(String data);

	public void onStatus(boolean status);
}
