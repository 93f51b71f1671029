/*
 * Checked exception for a key or request that could not be generated; each constructor only passes
 * its message and cause on to Exception.
 */
package ru.torteza.keyclient;

/**
 * A key or request could not be generated.
 */
public class GenerateException extends Exception {

    private static final long serialVersionUID = 1L;

    public GenerateException() {
    }

    public GenerateException(String message) {
        super(message);
    }

    public GenerateException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenerateException(Throwable cause) {
        super(cause);
    }
}
