package ru.torteza.hardware.api;

/**
 * Thrown when the device found on a port is not the device that was asked for.
 */
public class NoSuchDeviceException extends Exception {

    public NoSuchDeviceException() {
    }

    public NoSuchDeviceException(String message) {
        super(message);
    }

    public NoSuchDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchDeviceException(Throwable cause) {
        super(cause);
    }
}
