/*
 * Base class for scanners that keeps one shared scanner in a static field, set and read through
 * unsynchronized static accessors.
 */
package ru.torteza.hardware.device.scanner;

public abstract class BarcodeScanner implements BarcodeScannerInterface {

    private static BarcodeScanner scanner;
    
    public static BarcodeScanner getScanner() {
        return scanner;
    }

    public static void setScanner(BarcodeScanner scanner) {
        BarcodeScanner.scanner = scanner;
    }

    
}
