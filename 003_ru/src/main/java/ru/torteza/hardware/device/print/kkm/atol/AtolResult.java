/*
 * Pairs a device error code with optional response data; the one-argument constructor leaves data
 * null. AtolPrinter.loadType and AtolZReports.handleZReport read getData only after checking that
 * the code is 0.
 */
package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Результат ответа, возвращаемый принтером/ККМ.
 *
 * @param <T> тип возвращаемых данных
 */
public final class AtolResult<T> {
    private static int count = 0;

    private final int errorCode;
    private T data;

    public AtolResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public AtolResult(int errorCode, T data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AtolResult{"
                + "error=" + errorCode
                + ", data=" + data
                + '}';
    }
}
