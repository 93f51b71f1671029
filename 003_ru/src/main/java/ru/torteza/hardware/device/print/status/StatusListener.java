/*
 * Receiver of printer status updates for a device class, and of error descriptions.
 */
package ru.torteza.hardware.device.print.status;

import ru.torteza.hardware.device.DeviceClass;

public interface StatusListener {
    void update(DeviceClass pDeviceClass, PrinterStatus pPrinterStatus);

    void errorEvent(String pDescription);
}
