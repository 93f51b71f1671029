/*
 * Checked exception for a card file or record that could not be read; its four constructors hand a
 * message, a cause, both or neither to Exception.
 */
package ru.torteza.common;

/**
 * A card resource (file, record) could not be read.
 */
public class ResourceErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceErrorException() {
    }

    public ResourceErrorException(String message) {
        super(message);
    }

    public ResourceErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceErrorException(Throwable cause) {
        super(cause);
    }
}
