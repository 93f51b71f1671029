/*
 * A checked exception of the modem package with no fields of its own. Each constructor forwards
 * its message and cause unchanged to Exception.
 */
package ru.torteza.hardware.device.modem;

public class MessageFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageFormatException() {
    }

    public MessageFormatException(String message) {
        super(message);
    }

    public MessageFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageFormatException(Throwable cause) {
        super(cause);
    }
}
