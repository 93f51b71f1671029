/*
 * Wraps a device status code with optional typed data; isOk treats only the code 0xF0 as success.
 */
package ru.torteza.hdw.proto.essp;

public class Result<T> {
    public static final int OK = 0xF0;
    private final int error;
    private final T data;

    /**
     * Used when there is no payload, leaving getData to return null.
     */
    public Result(int error) {
        this.error = error;
        this.data = null;
    }

    public Result(int error, T data) {
        this.error = error;
        this.data = data;
    }


    public T getData() {
        return data;
    }

    public int getError() {
        return error;
    }

    public boolean isOk() {
        return error == OK;
    }

    @Override
    public String toString() {
        return "Result{error=" + error + ", data=" + data + '}';
    }
}
