/*
 * A checked exception that carries an integer error code with its message, fixed at construction
 * and read back by getErrorCode.
 */
package ru.torteza.hardware.proto.payonline;

public class StrihResultException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public StrihResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
