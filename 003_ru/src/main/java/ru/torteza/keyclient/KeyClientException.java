/*
 * Checked exception for a failed key server request; SslSupport wraps TLS setup errors in it, and
 * each constructor only passes message and cause on.
 */
package ru.torteza.keyclient;

/**
 * The key server request failed.
 */
public class KeyClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyClientException() {
    }

    public KeyClientException(String message) {
        super(message);
    }

    public KeyClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyClientException(Throwable cause) {
        super(cause);
    }
}
