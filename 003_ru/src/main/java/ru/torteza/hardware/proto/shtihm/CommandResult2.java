/*
 * Immutable pair of an answer's result code and payload bytes; the array is stored and returned
 * without copying, may be null, and then prints as "null".
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.Arrays;

public final class CommandResult2 {
    private final int code;
    private final byte[] data;

    public CommandResult2(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public final int getCode() {
        return code;
    }

    public final byte[] getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "Result[" +
                "code=" + code +
                ",data=" + Arrays.toString(data) +
                "]";
    }
}
