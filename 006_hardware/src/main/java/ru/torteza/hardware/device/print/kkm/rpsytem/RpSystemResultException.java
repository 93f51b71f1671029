/*
 * Checked exception that carries the device's integer result code along with the usual message and
 * cause. Err.addResEx throws it for any non-zero result, and callers read the code back through
 * getErrorCode.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

public class RpSystemResultException extends Exception {

    private final int errorCode;

    public RpSystemResultException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RpSystemResultException(int errorCode) {
        // Message and cause stay null here, and only the code is kept.
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
