/*
 * Callback receiving each decoded barcode string and a scanning-in-progress flag.
 */
package ru.torteza.hardware.device.scanner;

public interface BarcodeScannerListener {
    public void onData(String barcode);
    public void scanningProcess(boolean process);
}
