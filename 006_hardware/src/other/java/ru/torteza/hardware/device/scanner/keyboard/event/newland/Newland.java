/*
 * Newland barcode scanner built on BaseEventBarcodeScanner over a serial port, with a
 * NewlandInputListener decoding its key events; construction reports a NewlandScanner DeviceInfo
 * carrying the port name to the given listener.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.newland;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.keyboard.event.BaseEventBarcodeScanner;
import ru.torteza.io.serial.SerialPort;

public class Newland extends BaseEventBarcodeScanner {

    public Newland(SerialPort port, final DeviceInfoListener listener) throws IOException {
        super(port, new NewlandInputListener());

        // A null listener throws here, after the super call has already run.
        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        DeviceInfo inf = new DeviceInfo(DeviceType.NewlandScanner);
        inf.setPort(port.getName());

        listener.onDeviceInfo(inf);
    }
}
