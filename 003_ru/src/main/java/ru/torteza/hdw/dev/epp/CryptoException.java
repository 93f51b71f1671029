/*
 * A checked exception with no extra state; each of its constructors hands an optional message and
 * cause to Exception unchanged.
 */
package ru.torteza.hdw.dev.epp;

public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException() {
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
