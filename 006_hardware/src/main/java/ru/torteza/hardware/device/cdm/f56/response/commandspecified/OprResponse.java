/*
 * Reads one byte at the given offset as the operation type, which toString labels OPR.
 */
package ru.torteza.hardware.device.cdm.f56.response.commandspecified;

import ru.torteza.io.util.ByteUtils;

public class OprResponse implements CommandResponse {
    private int operationType;

    @Override
    public void init(byte[] data, int pos) {
        operationType = ByteUtils.toByte(data[pos]);
    }

    /**
     * Stays 0 until init is called.
     */
    public int getOperationType() {
        return operationType;
    }

    @Override
    public String toString() {
        return "OprResponse{" +
                "OPR=" + operationType +
                '}';
    }
}
