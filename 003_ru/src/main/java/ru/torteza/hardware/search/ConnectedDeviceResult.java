/*
 * Carries one found serial device and, when applied, appends it to the result's device list; a
 * null device is rejected at construction.
 */
package ru.torteza.hardware.search;

public final class ConnectedDeviceResult implements ResultApplier {

    private ConnectedDevice device;

    public ConnectedDeviceResult(ConnectedDevice device) {
        if(device == null) {
            throw new NullPointerException("Connected device is not set");
        }

        this.device = device;
    }

    @Override
    public final void apply(SearchResult result) {
        result.getDevices().add(device);
    }
}
