/*
 * Holds the bytes of one device reply together with a flag marking it as a negative
 * acknowledgement; both are fixed at construction and the array is returned as stored.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.io.utils.BU;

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
        return "Reply{" + "data=" + BU.toString(data) + ", nak=" + nak + '}';
    }
}
