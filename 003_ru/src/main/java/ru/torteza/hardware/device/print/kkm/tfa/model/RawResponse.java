/*
 * An immutable pair of an int error code and a byte array, both set once in the constructor.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class RawResponse {

    private final int errorCode;
    private final byte[] data;

    public RawResponse(int errorCode, byte[] data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the same array given to the constructor, so writes to it change this response's
     * data.
     */
    public final byte[] getData() {
        return data;
    }

}
