package ru.torteza.hardware.device.print.kkm.treasurer;

import ru.torteza.io.util.ByteUtils;

public final class TlvEncoder {

    /**
     * Output is 4 header bytes followed by value: 0x03F0, then the value length, both 16-bit
     * little-endian. A 3-byte value gives 7 bytes, F0 03 03 00 and the value. A null value throws.
     */
    public static byte[] encode(int  tag, byte[] value) {
        byte[] tlvStruct = new byte[4 + value.length];
        ByteUtils.writeUint16LE(tlvStruct, 0, 0x03F0);
        ByteUtils.writeUint16LE(tlvStruct, 2, value.length);
        System.arraycopy(value, 0, tlvStruct, 4, value.length);
        return tlvStruct;
    }
}
