/*
 * Checked exception for the sequence code, either wrapping a lower-level cause or carrying a plain
 * message.
 */
package ru.torteza.sequence;

public class SequenceException extends Exception {

    public SequenceException(Throwable cause) {
        super(cause);
    }

    public SequenceException(String message) {
        super(message);
    }

}
