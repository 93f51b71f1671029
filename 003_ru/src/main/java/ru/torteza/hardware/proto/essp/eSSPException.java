/*
 * A checked exception holding no extra data; the four constructors pass an optional message and
 * cause straight through to Exception.
 */
package ru.torteza.hardware.proto.essp;

public class eSSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public eSSPException() {
    }

    public eSSPException(String message) {
        super(message);
    }

    public eSSPException(String message, Throwable cause) {
        super(message, cause);
    }

    public eSSPException(Throwable cause) {
        super(cause);
    }
}
