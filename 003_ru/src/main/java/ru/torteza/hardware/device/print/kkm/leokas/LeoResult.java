/*
 * Holds one device reply: status, error code and data bytes, all fixed at construction. The data
 * array is stored and returned as given, so callers share it. toString shows the status in hex via
 * ByteUtils.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.util.Arrays;

import ru.torteza.io.util.ByteUtils;

public final class LeoResult {

    private final int status;
    private final int error;
    private final byte[] data;

    public LeoResult(int status, int err, byte[] data) {
        this.status = status;
        this.error = err;
        this.data = data;
    }

    public final int getStatus() {
        return status;
    }

    public final int getError() {
        return error;
    }

    public final byte[] getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "Result{" +
                "status=" + ByteUtils.intToHexByte(status) +
                ", error=" + this.error +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
