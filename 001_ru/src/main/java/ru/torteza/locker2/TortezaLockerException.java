/*
 * Checked exception of the locker API, thrown by addJob when a job is refused.
 */
package ru.torteza.locker2;

public class TortezaLockerException extends Exception {

    public TortezaLockerException(String message) {
        super(message);
    }

    public TortezaLockerException(Throwable cause) {
        super(cause);
    }
}
