/*
 * Queries printer information with requests 29 73 n and reads the replies. getErrorCode returns
 * the single byte sent back for n=1. getDeviceInfo and getStatusText read a framed payload that
 * starts with 0x5f and ends at a zero byte, and decode it with the platform default charset.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public final class PosInfoReader implements PosDataReader {

    private final BidirectionPort port;

    private PosInfoReader(BidirectionPort port) {
        this.port = port;
    }

    @Override
    public final int getErrorCode() throws IOException {
        port.write((byte) 29, (byte) 73, (byte) 1);
        return port.readByte();
    }

    @Override
    public final String getDeviceInfo() throws IOException {
        port.write((byte) 29, (byte) 73, (byte) 67);
        return new String(readPayload());
    }

    @Override
    public final String getStatusText() throws IOException {
        // Only this method changes the port timeout, setting 400 before it sends the request.
        port.setTimeout(400);
        port.write((byte) 29, (byte) 73, (byte) 65);
        return new String(readPayload()).trim();
    }

    // reads a block that starts with 0x5f and ends with a zero byte
    private byte[] readPayload() throws IOException {
        byte[] chunk;
        // Reads up to ten bytes looking for 0x5f, then up to 40 payload bytes until a zero; 5F 41
        // 42 00 yields "AB". If 40 bytes pass with no zero, the outer scan resumes on the bytes
        // that follow.
        for (int i = 0; i < 10; i++) {
            if (port.readByte() == 0x5f) {
                List<Byte> res = new LinkedList<Byte>();
                for (int j = 0; j < 40; j++) {
                    if ((chunk = port.read(1))[0] == 0) {
                        return ByteUtils.listToBytes(res);
                    }
                    res.add(chunk[0]);
                }
            }
        }
        throw new IOException("Wrong answer");
    }
}
