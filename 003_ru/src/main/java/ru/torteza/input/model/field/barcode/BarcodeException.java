/*
 * Checked exception for a barcode that cannot be handled; the four constructors pass message and
 * cause straight to Exception, so callers must catch or declare it.
 */
package ru.torteza.input.model.field.barcode;

/**
 * A barcode could not be read or parsed.
 */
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
