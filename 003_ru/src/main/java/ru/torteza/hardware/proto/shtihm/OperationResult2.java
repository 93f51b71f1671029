/*
 * Carries an operation's error code, where only 0 counts as success, plus optional data of any
 * type; there are no setters, and the one-argument constructor leaves data null.
 */
package ru.torteza.hardware.proto.shtihm;

public final class OperationResult2<T> {

    /**
     * The names give each hex value in decimal, e.g. CODE_80 is 0x50.
     */
    private static int CODE_0 = 0x00;
    private static int CODE_22 = 0x16;
    private static int CODE_55 = 0x37;
    private static int CODE_75 = 0x4b;
    private static int CODE_78 = 0x4e;
    private static int CODE_80 = 0x50;
    private static int CODE_88 = 0x58;

    private int error;
    private T data;

    public OperationResult2(int error) {
        this.error = error;
    }

    public OperationResult2(int error, T data) {
        this.error = error;
        this.data = data;
    }

    public final boolean isSuccess() {
        if (error == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getError() {
        return error;
    }

    public final T getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "Result{" +
                "error=" + error +
                ", data=" + data +
                '}';
    }
}
