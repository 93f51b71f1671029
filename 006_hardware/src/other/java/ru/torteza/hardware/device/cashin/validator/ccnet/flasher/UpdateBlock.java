/*
 * Holds one firmware chunk and its target address, and frames them as a write request for
 * CcnetApi.writeUpdating.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import ru.torteza.io.util.ByteUtils;

class UpdateBlock {
    
    private final int address;
    private final byte[] data;

    UpdateBlock(int address, byte[] data) {
        this.address = address;
        this.data = data;
    }

    byte[] buildRequest() {
        byte[] block = new byte[data.length + 6];
        block[0] = 2;
        // The length field is the data length plus 12, big-endian, e.g. 268 for 256 data bytes;
        // bytes 3 to 5 carry the address low byte first.
        ByteUtils.writeUint16BE(block, 1, data.length + 6 + 6);
        block[3] = ByteUtils.toByte(address);
        block[4] = ByteUtils.toByte(address >> 8);
        block[5] = ByteUtils.toByte(address >> 16);
        System.arraycopy(data, 0, block, 6, data.length);
        return block;
    }

    public byte[] getData() {
        return data;
    }
}
