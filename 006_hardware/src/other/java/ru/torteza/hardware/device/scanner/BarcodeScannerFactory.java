/*
 * Builds scanner objects by connection kind: serial models chosen from a DeviceType, a
 * keyboard-wedge scanner, a stub, and an event-device scanner. Unknown or null types give null
 * instead of an exception, so callers must check the result.
 */
package ru.torteza.hardware.device.scanner;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.cino.CinoScanner;
import ru.torteza.hardware.device.scanner.keyboard.KeyboardScanner;
import ru.torteza.hardware.device.scanner.keyboard.event.newland.Newland;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicScanner;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicScannerText;
import ru.torteza.io.serial.SerialPort;

public class BarcodeScannerFactory {

    /**
     * A null type, or any type other than the three serial models, returns null. Otherwise the
     * chosen constructor gets the port, options and listener unchanged, so for CinoScanner a null
     * argument throws NullPointerException.
     */
    public static BaseBarcodeScanner createSerialScanner(DeviceType type, SerialPort serialPort, BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case MetrologicScanner:
                return new MetroLogicScanner(serialPort, options, listener);
            case MetrologicScannerText:
                return new MetroLogicScannerText(serialPort, options, listener);
            case CinoScanner:
                return new CinoScanner(serialPort, options, listener);
            default:
                return null;
        }
    }
    
    public static BarcodeScanner createKeyboardScanner(BarcodeScannerOptions options, DeviceInfoListener listener) {
        return new KeyboardScanner(options, listener);
    }
    
    public static BarcodeScanner createScannerStub(DeviceInfoListener listener ) {
        return new BarcodeScannerStub(listener);
    }
    
    /**
     * Only NewlandScanner is built here. Any Throwable from its construction is logged to the
     * barcode logger and turned into null, unlike createSerialScanner, which lets constructor
     * exceptions through.
     */
    public static BarcodeScanner createKeyboardEventScanner(DeviceType type, SerialPort serialPort, DeviceInfoListener listener){
        if (type == null) {
            return null;
        }
        try {
            switch (type) {
                case NewlandScanner:
                    return new Newland(serialPort, listener);
                default:
                    return null;
            }
        } catch (Throwable ex) {
            Logger.getLogger("barcode").error("Error on create barcode scanner", ex);
            return null;
        }
    }

}
