/*
 * Result of a USB port search: the port, the description that matched and an optional identity
 * string, set once in the constructor and only read afterwards.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.usb.UsbPort;

public final class UsbConnectedDevice {
    private final UsbPort port;
    private final DeviceDescription description;
    private final String identity;

    /**
     * Leaves the identity null.
     */
    private UsbConnectedDevice(UsbPort port, DeviceDescription description){
         this(port, description, null);
    }

    public UsbConnectedDevice(UsbPort port, DeviceDescription description, String identity){
        this.port = port;
        this.description = description;
        this.identity = identity;
    }
    public final DeviceDescription getDescription() {
        return description;
    }

    public final UsbPort getPort() {
        return port;
    }

    public final String getIdentity(){
        return identity;
    }

    @Override
    public final String toString() {
        return "UsbConnectedDevice{" +
                "port=" + port +
                ", description=" + description +
                ", identity=" + identity +
                '}';
    }
}
