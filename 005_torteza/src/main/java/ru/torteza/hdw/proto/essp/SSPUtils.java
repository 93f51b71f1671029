/*
 * Static helpers that move ints into and out of byte arrays least significant byte first, and that
 * parse count-prefixed record blocks from status data. A block starts at begin with a code byte, a
 * count byte at begin+1 and records from begin+2. Records are 4 or 7 bytes depending on version, 9
 * bytes for payouts and 11 for incomplete sums. count and fits guard every list parser, so short
 * or truncated data yields a shorter list rather than an exception.
 */
package ru.torteza.hdw.proto.essp;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.currency.Sum;

public class SSPUtils {

    /**
     * The status is the first reply byte read unsigned, 0 to 255. An empty array throws.
     */
    public static int getError(byte answer[]) {
        return answer[0] & 0xFF;
    }

    /**
     * Writes the low four bytes least significant first and leaves the upper four zero: 0x01020304
     * gives 04 03 02 01 00 00 00 00.
     */
    public static byte[] intToByte8(int i) {
        byte[] res = new byte[8];
        int v = i;
        for (int j = 0; j < 4; j++) {
            res[j] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return res;
    }

    /**
     * The caller must leave room for offset+4 bytes in oData.
     */
    public static void intToByte4(int i, byte[] oData, int offset) {
        int v = i;
        for (int j = 0; j < 4; j++) {
            oData[offset + j] = (byte) (v & 0xFF);
            v >>= 8;
        }
    }

    /**
     * For len past 4, the sign-extending shift fills the extra bytes with 00 for non-negative
     * values and with FF for negative ones.
     */
    public static void intToByte(int i, byte[] oData, int offset, int len) {
        int v = i;
        for (int j = 0; j < len; j++) {
            oData[offset + j] = (byte) (v & 0xFF);
            v >>= 8;
        }
    }

    /**
     * Adds every byte from offset to the end of the array, least significant first, so the array
     * length sets how many bytes are read. Bytes 10 27 give 10000.
     */
    public static int byteToInt(byte[] i, int offset) {
        int res = 0;
        int cnt = 0;

        for (int j = offset; j < i.length; j++) {
            res += ((i[j] & 0xFF)) << (cnt * 8);
            cnt++;
        }

        return res;
    }

    public static int byteToInt(byte[] i) {

        return byteToInt(i, 0);
    }

    /**
     * Walks from the highest index down, shifting left each time, so the bytes are read
     * little-endian. 10 27 00 00 with len 4 gives 10000.
     */
    public static int byteToInt(byte[] i, int offset, int len) {
        int res = 0;
        for (int j = 0; j < len; j++) {
            res <<= 8;
            res |= (i[offset + len - j - 1] & 0xFF);
        }
        return res;
    }

    /**
     * Above version 5 each record is a 4-byte value plus a 3-byte code decoded in the platform
     * default charset. Otherwise each record is only the 4-byte value, with an empty code.
     */
    public static List<Banknote> convertToCoins(byte[] data, int begin, int version) {
        List<Banknote> coins = new LinkedList<Banknote>();
        if (version > 5) {
            for (int i = 0; i < count(data, begin) && fits(data, i * 7 + 2 + begin, 7); i++) {
                coins.add(new Banknote(byteToInt(data, i * 7 + 2 + begin, 4), new String(data, i * 7 + 6 + begin, 3)));
            }
        } else {
            for (int i = 0; i < count(data, begin) && fits(data, i * 4 + 2 + begin, 4); i++) {
                coins.add(new Banknote(byteToInt(data, i * 4 + 2 + begin, 4), ""));
            }
        }
        return coins;
    }

    public static List<Sum> convertToSums(byte[] data, int begin, int version) {
        List<Sum> sums = new LinkedList<Sum>();
        if (version > 5) {
            for (int i = 0; i < count(data, begin) && fits(data, i * 7 + 2 + begin, 7); i++) {
                sums.add(new Sum(byteToInt(data, i * 7 + 2 + begin, 4), new String(data, i * 7 + 6 + begin, 3)));
            }
        } else {
            for (int i = 0; i < count(data, begin) && fits(data, i * 4 + 2 + begin, 4); i++) {
                sums.add(new Sum(byteToInt(data, i * 4 + 2 + begin, 4), ""));
            }
        }
        return sums;
    }

    /**
     * Each 9-byte record holds a 2-byte quantity, a 4-byte value and a 3-byte code. The quantity
     * becomes the Payout's second argument.
     */
    public static List<Payout> convertToPayouts(byte[] data, int begin) {
        List<Payout> pos = new LinkedList<Payout>();
        for (int i = 0; i < count(data, begin) && fits(data, i * 9 + 2 + begin, 9); i++) {
            pos.add(new Payout(new Banknote(byteToInt(data, i * 9 + 4 + begin, 4), new String(data, i * 9 + 8 + begin, 3)), 
                    byteToInt(data, i * 9 + 2 + begin, 2)));
        }
        return pos;
    }

    /**
     * Reads the value at begin+1 and the code at begin+5 with no bounds check, so data needs at
     * least begin+8 bytes or the call throws.
     */
    public static Banknote convertToCoin(byte[] data, int begin) {
        return new Banknote(byteToInt(data, 1 + begin, 4), new String(data, 5 + begin, 3));
    }

    /**
     * Each record holds two 4-byte values and a 3-byte code, and records start 11 bytes apart.
     */
    public static List<IncompleteSum> convertToSums(byte[] data, int begin) {
        List<IncompleteSum> payouts = new LinkedList<IncompleteSum>();
        for (int i = 0; i < count(data, begin) && fits(data, i * 11 + 2 + begin, 11); i++) {
            payouts.add(new IncompleteSum(byteToInt(data, i * 11 + 2 + begin, 4), 
                    byteToInt(data, i * 11 + 6 + begin, 4), 
                    new String(data, i * 11 + 10 + begin, 3)));
        }
        return payouts;
    }

    /**
     * Returns the unsigned count after the code byte, or 0 when begin is negative or that byte is
     * missing, which yields an empty list.
     */
    private static int count(byte[] data, int begin) {
        return begin >= 0 && begin + 1 < data.length ? data[1 + begin] & 0xFF : 0;
    }

    private static boolean fits(byte[] data, int offset, int len) {
        return offset >= 0 && offset + len <= data.length;
    }
}
