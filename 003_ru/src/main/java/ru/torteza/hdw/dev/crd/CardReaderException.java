/*
 * A checked exception holding no data beyond Exception's: each constructor forwards its message,
 * its cause or both without change.
 */
package ru.torteza.hdw.dev.crd;

public class CardReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardReaderException() {
    }

    public CardReaderException(String message) {
        super(message);
    }

    public CardReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardReaderException(Throwable cause) {
        super(cause);
    }
}
