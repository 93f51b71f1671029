/*
 * Adapts one found USB device, which must not be null, to ConnectedDeviceResult by adding it to a
 * SearchResult's USB device list.
 */
package ru.torteza.hardware.search;

public class UsbConnectedDeviceResult implements ConnectedDeviceResult {
    private UsbConnectedDevice cd;

    public UsbConnectedDeviceResult(UsbConnectedDevice cd) {
        if (cd == null) {
            throw new NullPointerException("Connected device is not set");
        }
        this.cd = cd;
    }

    @Override
    public void addResult(SearchResult result) {
        result.getUsbDevices().add(cd);
    }
}
