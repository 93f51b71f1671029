/*
 * Frames a message from a start byte through a stop byte, plus a fixed number of trailing bytes
 * fetched from the port in one read. Up to 24 leading bytes are skipped, and the frame may reach
 * 128 bytes.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Читает от стартового байта до стопового и дочитывает заданное количество байтов
 */
public final class StopByteTailReader implements ReadStrategy {

    private final List<Byte> buffer = new LinkedList<Byte>();
    private final byte startByte;
    private final int maxSkip;
    private final int maxLength;
    private final byte stopByte;
    private final int extraCount;

    private List<Byte> skipped = null;

    public StopByteTailReader(byte startByte, byte stopByte, int extraCount) {
        this(startByte, 24, 128, stopByte, extraCount);
    }

    private StopByteTailReader(byte startByte, int maxSkip, int maxLength, byte stopByte, int extraCount) {
        // The public constructor passes extraCount through unchecked, so the 0..16 rule lives
        // here.
        if (extraCount < 0 || extraCount > 16)
            throw new IllegalArgumentException("Add is wrong: " + extraCount + ", value must be in range [0..16]");

        this.startByte = startByte;
        this.maxSkip = 24;
        this.maxLength = 128;
        this.stopByte = stopByte;
        this.extraCount = extraCount;
    }

    @Override
    public final boolean feed(byte b, BasePort port) throws IOException {
        // An empty buffer means no start byte has been seen yet. Because the stop test is only in
        // the other branch, a start byte equal to the stop byte opens the frame.
        if (buffer.isEmpty()) {
            if (b == startByte) buffer.add(b);
            else {
                if (skipped == null) skipped = new LinkedList<Byte>();

                skipped.add(b);
                // The 25th non-start byte raises the exception.
                if (skipped.size() > maxSkip)
                    throw new IOException("Can't find start byte " + ByteUtil.toHexString(new byte[]{startByte}) +", readed: " + ByteUtil.toHexString(skipped));
            }
        } else {
            buffer.add(b);
            if (b == stopByte) {
                // With extraCount 2, input S d E followed by c1 c2 from port.read(2) gives the
                // result S d E c1 c2.
                if (extraCount > 0) {
                    // дочитываем все значения
                    for (byte pb : port.read(extraCount)) buffer.add(pb);
                }

                return false;
            }

            if (buffer.size() > maxLength)
                throw new IOException("Value is too long: " + ByteUtil.toHexString(buffer));
        }

        return true;
    }

    @Override
    public final byte[] result() {
        return ByteUtil.toByteArray(buffer);
    }
}
