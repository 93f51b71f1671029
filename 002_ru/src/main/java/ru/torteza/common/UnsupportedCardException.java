/*
 * Smart-card exception subtype whose three constructors pass a message, a cause, or both straight
 * to SmartCardException, adding no state of its own.
 */
package ru.torteza.common;

import ru.torteza.iso7816.SmartCardException;

public class UnsupportedCardException extends SmartCardException {
    private static final long serialVersionUID = 1L;

    public UnsupportedCardException(String msg) {
        super(msg);
    }

    public UnsupportedCardException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public UnsupportedCardException(Throwable cause) {
        super(cause);
    }

}
