/*
 * Builds a tag-length-value block: a 16-bit little-endian tag, a 16-bit little-endian data length,
 * then the data bytes.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import ru.torteza.io.util.ByteUtils;

public class TreasurerU {
    public static byte[] toTlv(int tag, byte[] data) {
        // For 3 data bytes this gives a 7-byte array, with the data copied from offset 4.
        byte[] tlvStruct = new byte[data.length+4];
        ByteUtils.writeUint16LE(tlvStruct, 0, tag);
        ByteUtils.writeUint16LE(tlvStruct, 2, data.length);
        System.arraycopy(data, 0, tlvStruct, 4, data.length);
        return tlvStruct;
    }
}
