package ru.torteza.io.bytes;

public final class UnsignedBytes {

    private UnsignedBytes() {
    }

    /**
     * @return the byte read as unsigned, 0..255
     */
    public static int toInt(byte value) {
        return value & 0xFF;
    }
}
