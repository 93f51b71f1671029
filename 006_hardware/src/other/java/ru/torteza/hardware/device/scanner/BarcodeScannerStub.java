/*
 * Scanner that never produces data; its listener methods do nothing.
 */
package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;

public class BarcodeScannerStub extends BarcodeScanner {

    /**
     * Reports itself as VoidScanner to the device-info listener if one is given, so a null
     * listener is accepted here, unlike in CinoScanner and KeyboardScanner.
     */
    public BarcodeScannerStub(DeviceInfoListener listener) {
        if (listener != null) {
            DeviceInfo info = new DeviceInfo(DeviceType.VoidScanner);
            listener.onDeviceInfo(info);
        }
    }

    @Override
    public void addListener(BarcodeScannerListener listener) {
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
    }

}
