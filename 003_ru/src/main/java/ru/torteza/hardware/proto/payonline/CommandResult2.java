/*
 * Holds the code byte from a device answer and that answer's payload, which may be null or empty
 * when nothing follows the code.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.Arrays;

/**
 * Результат исполнения команды: код из ответа устройства и данные ответа.
 */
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
        // Arrays.toString prints a null payload as "null".
        return "Result[code=" + code + ",data=" + Arrays.toString(data) + "]";
    }
}
