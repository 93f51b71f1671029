/*
 * Static helpers for the device's byte formats: an unsigned status byte, integers written or read
 * low byte first, and parsers that turn counted runs of fixed-size records into Banknote, Payout
 * and IncompleteSum lists. The parsers take the record count from the byte after offset and decode
 * each currency as three bytes in the platform's default charset.
 */
package ru.torteza.hardware.proto.essp;

import java.util.LinkedList;
import java.util.List;

/**
 * Various utility methods
 *
 */
public final class ProtocolCodec {

    public static int getStatus(byte[] answer) {
        // The cast applies to answer[0] before the mask, so the result is the unsigned byte, from
        // 0 to 255.
        return (short) answer[0] & 0xff;
    }

    public static byte[] toLittleEndian(int data) {
        // Only the first four of the eight bytes are written, low byte first; bytes 4 to 7 stay
        // zero.
        byte[] res = new byte[8];
        for (int i = 0; i < 4; i++) {
            res[i] = (byte) data;
            data >>= 8;
        }
        return res;
    }

    public static void writeLittleEndian(int data, byte[] buffer, int offset) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) data;
            data >>= 8;
        }

    }

    public static void writeLittleEndianSized(int data, byte[] buffer, int offset, int size) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (byte) data;
            data >>= 8;
        }
    }

    public static int readLittleEndian(byte[] data, int offset) {
        int res = 0;
        int cnt = 0;
        for (int i = offset; i < data.length; i++) {
            // Adds every byte from offset to the end of the array, with byte k shifted left by
            // 8*k; for example, {0x10, 0x27} from offset 0 gives 0x2710.
            res += (data[i] & 0xff) << (cnt << 3);
            cnt++;
        }
        return res;
    }

    private static int readAllLittleEndian(byte[] data) {
        return readLittleEndian(data, 0);
    }

    public static int readBigEndian(byte[] data, int offset, int size) {
        int res = 0;
        for (int i = 0; i < size; i++) {
            // Reads from the highest index down, so the byte at offset ends up least significant:
            // {0x10, 0x27} with size 2 gives 0x2710.
            res = (res <<= 8) | ((data[offset + size - i - 1]) & 0xff);
        }
        return res;
    }


    public static List<Banknote> parseCoins(byte[] data, int offset, int protocolVersion) {
        List<Banknote> coins = new LinkedList<Banknote>();
        for (int i = 0; i < data[offset + 1]; i++) {
            // Seven-byte records start at offset+2 and hold four value bytes, then three currency
            // bytes; the second record's value sits at offset+9.
            coins.add(new Banknote(readBigEndian(data, 2 + offset + i * 7, 4),
                    new String(data, 6 + offset + i * 7, 3)));
        }
        return coins;
    }

    public static List<Payout> parseCoinLevels(byte[] data, int offset){
        List<Payout> pos = new LinkedList<Payout>();
        for (int i = 0; i < data[1 + offset]; i++) {
            pos.add(new Payout(
                    new Banknote(readBigEndian(data, 4 + offset + i * 9, 4), new String(data, 8 + offset + i * 9, 3)),
                    readBigEndian(data, 2 + offset + i * 9, 2)));
        }
        return pos;
    }

    public static Banknote parseCoin(byte[] data, int offset) {
        return new Banknote(readBigEndian(data, 1 + offset, 4),
                new String(data, 5 + offset, 3));
    }

    public static List<IncompleteSum> parsePayouts(byte[] data, int offset) {
        List<IncompleteSum> payouts = new LinkedList<IncompleteSum>();
        for (int i = 0; i < data[1 + offset]; i++) {
            // Each record is 11 bytes: two four-byte values, then three currency bytes.
            payouts.add(new IncompleteSum(
                    readBigEndian(data, 2 + offset + i * 11, 4),
                    readBigEndian(data, 6 + offset + i * 11, 4),
                    new String(data, 10 + offset + i * 11, 3)));
        }
        return payouts;
    }

}
