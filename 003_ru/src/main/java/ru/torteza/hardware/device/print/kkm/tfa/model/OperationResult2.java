package ru.torteza.hardware.device.print.kkm.tfa.model;

/**
 * The result-only constructor sets an error code of 0, and the int-only constructor leaves the
 * result null.
 */
public final class OperationResult2<T> {

    private final int errorCode;
    private final T result;

    public OperationResult2(T result) {
        this.errorCode = 0;
        this.result = result;
    }

    /**
     * getResult returns null for instances built by this constructor.
     */
    public OperationResult2(int errorCode) {
        this.errorCode = errorCode;
        result = null;
    }

    public OperationResult2(int errorCode, T result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final T getResult() {
        return result;
    }

}
