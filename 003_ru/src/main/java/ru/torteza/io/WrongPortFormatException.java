/*
 * Checked exception outside the IOException tree; PortOpener.open throws it when PortScanner does
 * not report the given name as a serial port.
 */
package ru.torteza.io;

public class WrongPortFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongPortFormatException() {
    }

    public WrongPortFormatException(String message) {
        super(message);
    }

    public WrongPortFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongPortFormatException(Throwable cause) {
        super(cause);
    }
}
