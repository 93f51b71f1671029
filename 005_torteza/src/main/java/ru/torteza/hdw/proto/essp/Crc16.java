package ru.torteza.hdw.proto.essp;

/**
 * CRC-16 of SSP packets: polynomial 0x8005, seed 0xFFFF, most significant bit first. It covers the
 * bytes from offset up to the last two bytes of the array, which hold the CRC low byte first.
 */
public class Crc16 {

    private static final int POLY = 0x8005;
    private static final int SEED = 0xFFFF;

    public int makeCrc16(byte[] data, int offset) {
        int crc = SEED;
        for (int i = offset; i < data.length - 2; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLY : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    public boolean checkCrc16(byte[] data, int offset) {
        if (data == null || data.length - offset < 2) {
            return false;
        }
        int crc = makeCrc16(data, offset);
        return (data[data.length - 2] & 0xFF) == (crc & 0xFF)
                && (data[data.length - 1] & 0xFF) == ((crc >> 8) & 0xFF);
    }
}
