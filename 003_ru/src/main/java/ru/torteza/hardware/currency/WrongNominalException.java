/*
 * A checked exception that carries only a message, a cause or both, through the four usual
 * constructors. It has no state of its own.
 */
package ru.torteza.hardware.currency;

public class WrongNominalException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongNominalException() {
    }

    public WrongNominalException(String message) {
        super(message);
    }

    public WrongNominalException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongNominalException(Throwable cause) {
        super(cause);
    }
}
