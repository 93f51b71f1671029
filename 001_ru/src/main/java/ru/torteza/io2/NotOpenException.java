package ru.torteza.io2;

import java.io.IOException;

/**
 * A link that could not be opened.
 */
public class NotOpenException extends IOException {

    public NotOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
