/*
 * Checked exception for a blocked card or card application; like Exception, it can carry a
 * message, a cause, both or neither through its four constructors.
 */
package ru.torteza.common;

/**
 * The card or its application is blocked.
 */
public class CardBlockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardBlockedException() {
    }

    public CardBlockedException(String message) {
        super(message);
    }

    public CardBlockedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CardBlockedException(Throwable cause) {
        super(cause);
    }
}
