/*
 * Holds a raw reply payload together with a flag marking it as a NAK, and renders the data in hex
 * for toString. The constructor keeps the given array and getData returns that same array, so
 * changes made to it show in the Reply.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.io.ByteUtil;

public final class Reply {
    private final byte[] data;
    private final boolean nak;

    public Reply(byte[] data, boolean nak) {
        this.data = data;
        this.nak = nak;
    }

    public final byte[] getData() {
        return data;
    }

    public final boolean getNak() {
        return nak;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Reply{data=")
                .append(ByteUtil.toHexString(data))
                .append(", nak=")
                .append(nak)
                .append('}')
                .toString();
    }

}
