package ru.torteza.hardware.proto.essp;

public final class Result<T> {

    private int error;
    private T data;
    private static int successCode = 0xf0;

    public Result(final int error) {
        this.error = error;
    }

    public Result(final int error, final T data) {
        this.error = error;
        this.data = data;
    }

    /**
     * @return the data
     */
    public final T getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public final void setData(final T data) {
        this.data = data;
    }

    /**
     * @return the error
     */
    public final int getError() {
        return error;
    }

    /**
     * Returns true, if status code is 0xf0.
     *
     * @return it status code is 0xf0.
     */
    public final boolean isSuccess() {
        return error == successCode ? true : false;
    }

    @Override
    public final String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }
}
