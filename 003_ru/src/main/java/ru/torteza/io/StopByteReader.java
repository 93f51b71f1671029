/*
 * Gathers bytes until a given stop byte arrives and returns everything read, including that byte;
 * the length limit is fixed at 255.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Читает до стопового байта
 */
public final class StopByteReader implements ReadStrategy {

    private final List<Byte> buffer = new LinkedList<Byte>();
    private final byte stopByte;
    private final int maxLength;

    private StopByteReader(byte stopByte, int maxLength) {
        this.stopByte = stopByte;
        this.maxLength = 255;
    }

    private StopByteReader(byte stopByte) {
        this(stopByte, 255);
    }

    @Override
    public final boolean feed(byte b, BasePort port) throws IOException {
        buffer.add(b);
        // The stop test runs before the length test, so a stop byte arriving as the 256th byte
        // still finishes normally, while any other 256th byte raises the exception.
        if (b == stopByte) return false;

        if (buffer.size() > maxLength)
            throw new IOException("Can't find stop byte " + ByteUtil.toHexString(new byte[]{stopByte}) +", readed: " + ByteUtil.toHexString(buffer));

        return true;
    }

    @Override
    public final byte[] result() {
        return ByteUtil.unboxBytes(buffer);
    }
}
