/*
 * USB device probe: identifies a device on a port, then reports its identity.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.usb.UsbPort;

public interface UsbSearchable {
    DeviceDescription identify(UsbPort port) throws NotFoundException;
    String getUsbIdentity();
}
