/*
 * A checked exception without fields of its own: each constructor passes its message, its cause or
 * both unchanged to Exception.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public class NakException extends Exception {

    private static final long serialVersionUID = 1L;

    public NakException() {
    }

    public NakException(String message) {
        super(message);
    }

    public NakException(String message, Throwable cause) {
        super(message, cause);
    }

    public NakException(Throwable cause) {
        super(cause);
    }
}
