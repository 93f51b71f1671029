/*
 * A checked exception that carries an integer error code beside its message; the code is set once
 * in the constructor and read through getErrorCode.
 */
package ru.torteza.hardware.device.print.kkm.treasurer.msg;

public class TreasurerResultException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public TreasurerResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
