package ru.torteza.iso7816;

import java.util.Arrays;

import ru.torteza.util.Util;

/**
 * A BER-TLV tag (ISO/IEC 8825-1 as used by ISO 7816-4): one byte, or more when the low five bits
 * of the first are all set, each further byte but the last having bit 8 set.
 */
public final class Tag {

    private final byte[] bytes;

    public Tag(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public Tag(String hex) {
        this(Util.fromHexString(hex));
    }

    public byte[] getTagBytes() {
        return bytes.clone();
    }

    /**
     * Bit 6 of the first byte marks a constructed object, whose value is itself TLV objects.
     */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Util.byteArrayToHexString(bytes);
    }
}
