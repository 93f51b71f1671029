/*
 * Result applier that appends one found USB device to a search result's USB device list; the
 * device is required at construction.
 */
package ru.torteza.hardware.search;

public final class UsbDeviceCollector implements ResultApplier {
    private UsbConnectedDevice device;

    public UsbDeviceCollector(UsbConnectedDevice device){
        if(device == null) throw new NullPointerException("Connected device is not set");
        this.device = device;
    }
    @Override
    public final void apply(SearchResult result) {
        result.getUsbDevices().add(device);
    }
}
