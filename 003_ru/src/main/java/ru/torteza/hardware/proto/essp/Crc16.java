package ru.torteza.hardware.proto.essp;

/**
 * CRC-16 of the eSSP protocol: polynomial 0x8005, seed 0xFFFF, bits taken most significant
 * first. The checksum stands in the last two bytes of a frame, low byte first, and covers the
 * bytes from the given offset up to it.
 */
public final class Crc16 {

    private static final int POLYNOMIAL = 0x8005;
    private static final int SEED = 0xFFFF;

    /**
     * @param frame  frame whose last two bytes are reserved for the checksum
     * @param offset first byte covered by the checksum
     * @return checksum of frame[offset .. length - 3]
     */
    public int calculate(final byte[] frame, final int offset) {
        int crc = SEED;
        for (int i = offset; i < frame.length - 2; i++) {
            crc ^= (frame[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * @return true when the last two bytes of the frame (low byte first) hold the checksum of the
     * bytes from offset up to them
     */
    public boolean check(final byte[] frame, final int offset) {
        if (frame == null || frame.length < offset + 2) {
            return false;
        }
        final int crc = calculate(frame, offset);
        return (frame[frame.length - 2] & 0xff) == (crc & 0xff)
                && (frame[frame.length - 1] & 0xff) == (crc >> 8);
    }
}
