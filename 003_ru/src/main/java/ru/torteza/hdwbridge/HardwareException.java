/*
 * Checked exception of the hdwbridge package, separate from the same-named class under
 * actions.hdw; its constructors only forward message and cause to Exception.
 */
package ru.torteza.hdwbridge;

/**
 * A device behind the hardware bridge failed.
 */
public class HardwareException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareException() {
    }

    public HardwareException(String message) {
        super(message);
    }

    public HardwareException(String message, Throwable cause) {
        super(message, cause);
    }

    public HardwareException(Throwable cause) {
        super(cause);
    }
}
