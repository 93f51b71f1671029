/*
 * A checked exception thrown by modem code, for example by ModemInitializer.initialize. Its
 * constructors only forward the message and cause.
 */
package ru.torteza.hardware.device.modem;

public class ModemException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModemException() {
    }

    public ModemException(String message) {
        super(message);
    }

    public ModemException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModemException(Throwable cause) {
        super(cause);
    }
}
