/*
 * Mutable search outcome: serial and USB device lists that the getters return directly for callers
 * to add to, plus the elapsed search time in milliseconds that DeviceSearcher stores as timeout.
 * Nothing here is synchronized, so writes must stay on one thread.
 */
package ru.torteza.hardware.search;

import java.util.LinkedList;
import java.util.List;

public final class SearchResult {

    private final List<ConnectedDevice>         devices = new LinkedList<ConnectedDevice>();
    private final List<UsbConnectedDevice>      usbDevices = new LinkedList<UsbConnectedDevice>();
    private long                                timeout;

    public SearchResult() {
        
    }

    public final List<ConnectedDevice> getDevices() {
        return devices;
    }

    public final List<UsbConnectedDevice> getUsbDevices() {
        return usbDevices;
    }
    
    public final long getTimeout() {
        return timeout;
    }

    public final void setTimeout(long time) {
        this.timeout = time;
    }

    @Override
    public final String toString() {
            return "SearchResult{" + "devices=" + devices + ", usbDevices=" + usbDevices + ", timeout=" + timeout + '}';
    }
}
