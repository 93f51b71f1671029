/*
 * A checked exception that carries an int error code next to its message, read back through
 * getErrorCode. Its single constructor takes no cause.
 */
package ru.torteza.hardware.device.print.kkm.atol.msg;

public class AtolResultException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public AtolResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
