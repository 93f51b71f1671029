/*
 * Event-device scanner. The constructor opens an EventDevice named after the serial port and
 * attaches the given input listener, which then receives the input; data listeners and the
 * activity listener are all delegated to that input listener.
 */
package ru.torteza.hardware.device.scanner.keyboard.event;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.EventDevice;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputListener;
import ru.torteza.io.serial.SerialPort;

public class BaseEventBarcodeScanner extends BarcodeScanner {

    protected final Logger log;
    protected final InputListener inputListener;

    /**
     * Both arguments are required, and a null one throws NullPointerException. The declared
     * IOException passes to the caller, and the log always names NewlandScanner as the device
     * type.
     */
    public BaseEventBarcodeScanner(SerialPort serial, InputListener inputlistener) throws IOException {
        if (serial == null) {
            throw new NullPointerException("Port not specify");
        }
        if (inputlistener == null) {
            throw new NullPointerException("Input listener not specify");
        }
        this.inputListener = inputlistener;
        log = Logger.getLogger("barcode");
        log.setAdditivity(false);
        log.info("Device type: " + DeviceType.NewlandScanner);
        EventDevice mouseEvent = new EventDevice(serial.getName());
        mouseEvent.addListener(inputlistener);
       
    }

    @Override
    public void addListener(BarcodeScannerListener listener) {
        // Data listeners are stored by the input listener, not by this object.
        inputListener.addListener(listener);
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
        inputListener.removeListener(listener);
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        inputListener.setActivityListener(listener);
    }

}
