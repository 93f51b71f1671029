/*
 * A checked exception that carries an integer error code next to its message; the code is fixed
 * when it is built and read back through getErrorCode.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

public class TfaResultException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public TfaResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
