/*
 * Raised while building a locker, such as for a missing or malformed port property.
 */
package ru.torteza.locker2;

public class LockerCreatingException extends TortezaLockerException {

    public LockerCreatingException(String message) {
        super(message);
    }

    public LockerCreatingException(Throwable cause) {
        super(cause);
    }
}
