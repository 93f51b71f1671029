/*
 * A checked exception of the hopper package. It keeps no fields, and its constructors just forward
 * the message and cause to Exception.
 */
package ru.torteza.hardware.device.hopper;

public class HopperException extends Exception {

    private static final long serialVersionUID = 1L;

    public HopperException() {
    }

    public HopperException(String message) {
        super(message);
    }

    public HopperException(String message, Throwable cause) {
        super(message, cause);
    }

    public HopperException(Throwable cause) {
        super(cause);
    }
}
