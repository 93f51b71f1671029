/*
 * Holds a reply's payload bytes and a flag for a negative acknowledgement, and prints both,
 * payload in hex, for logs.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.io.ByteUtil;

public class Reply {
    private final byte[] data;
    private final boolean nak;

    public Reply(byte[] data, boolean nak) {
        this.data = data;
        this.nak = nak;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isNak() {
        return nak;
    }

    @Override
    public String toString() {
        return "Reply{" + "data=" + ByteUtil.toHexString(data) + ", nak=" + nak + '}';
    }
}
