/*
 * Pairs a driver error code with an optional payload. Callers treat error 0 as success, and data
 * stays null when only a code is given.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class TreasurerResult<T> {

    private static int counter = 0;

    private final int error;
    private T data;

    //Использование результата без данных
    public TreasurerResult(int err) {
        error = err;
    }

    public TreasurerResult(int error, T data) {
        this.error = error;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getError() {
        return error;
    }

    @Override
    public String toString() {
        return "TreasurerResult{" + "error=" + error + ", data=" + data + '}';
    }
}
