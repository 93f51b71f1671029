/*
 * Smart-card exception that also carries the number of remaining tries. Each constructor stores
 * that number, and getTriesLeft returns it unchanged.
 */
package ru.torteza.common;

import ru.torteza.iso7816.SmartCardException;

public class PinTryException extends SmartCardException {
    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction; this class does not check its range.
     */
    private final int triesLeft;

    public PinTryException(int triesLeft, String message) {
        super(message);
        this.triesLeft = triesLeft;
    }

    public PinTryException(int triesLeft, String message, Throwable cause) {
        super(message, cause);
        this.triesLeft = triesLeft;
    }

    public PinTryException(int triesLeft, Throwable cause) {
        super(cause);
        this.triesLeft = triesLeft;
    }

    public int getTriesLeft() {
        return triesLeft;
    }
}
