/*
 * Checked exception in the POS printer package that keeps no state of its own and just relays
 * message and cause to Exception.
 */
package ru.torteza.hdw.dev.printer.pos;

public class WrongImageException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongImageException() {
    }

    public WrongImageException(String message) {
        super(message);
    }

    public WrongImageException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongImageException(Throwable cause) {
        super(cause);
    }
}
