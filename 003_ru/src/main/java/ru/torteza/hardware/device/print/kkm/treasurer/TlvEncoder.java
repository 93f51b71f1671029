package ru.torteza.hardware.device.print.kkm.treasurer;

import ru.torteza.io.util.ByteUtils;

public final class TlvEncoder {

    /**
     * Output is 4 header bytes followed by value: the tag, then the value length, both 16-bit
     * little-endian. A 3-byte value under tag 1008 gives 7 bytes, F0 03 03 00 and the value. A null
     * value throws.
     */
    public static byte[] encode(int  tag, byte[] value) {
        byte[] tlvStruct = new byte[4 + value.length];
        ByteUtils.writeUint16LE(tlvStruct, 0, tag);
        ByteUtils.writeUint16LE(tlvStruct, 2, value.length);
        System.arraycopy(value, 0, tlvStruct, 4, value.length);
        return tlvStruct;
    }
}
