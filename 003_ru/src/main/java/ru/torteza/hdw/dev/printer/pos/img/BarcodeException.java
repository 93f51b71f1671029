/*
 * Checked exception of the image package with only forwarding constructors: message, cause, both
 * or none reach Exception as given.
 */
package ru.torteza.hdw.dev.printer.pos.img;

public class BarcodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public BarcodeException() {
    }

    public BarcodeException(String message) {
        super(message);
    }

    public BarcodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public BarcodeException(Throwable cause) {
        super(cause);
    }
}
