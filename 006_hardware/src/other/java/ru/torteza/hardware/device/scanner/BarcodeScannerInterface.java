/*
 * Contract every scanner offers: register or drop data listeners and set one activity listener.
 */
package ru.torteza.hardware.device.scanner;

public interface BarcodeScannerInterface {

    public void addListener(BarcodeScannerListener listener);

    public void removeListener(BarcodeScannerListener listener);
    
    public void setActivityListener(BarcodeActivityListener listener);

}
