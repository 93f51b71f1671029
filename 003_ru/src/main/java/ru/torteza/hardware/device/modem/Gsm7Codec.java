/*
 * Converts between text and hex strings of 7-bit characters packed eight to seven bytes; pack7
 * packs, unpack7 unpacks to text, and pack7Upper unpacks to uppercase hex.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

/**
 * Кодировщик/декодировщик текста в 7 бит.
 */
public final class Gsm7Codec {
    /**
     * Each character is shifted right by its position in its group of eight and topped with the
     * low bits of the next character; the eighth character adds no byte because its bits already
     * went into the previous one. Example: "ab" gives "6131".
     */
    public static String pack7(final String str) {
        if (str == null) return null;

        int part, p1;
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            if ((part = (i % 8) + 1) != 8) {
                p1 = str.charAt(i) >> (i % 8);
                p1 |= (i < str.length() - 1 ? str.charAt(i + 1) & ((1 << part) - 1) : 0) << (8 - part);
                sb.append(String.format("%02x", p1));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses pack7: each byte gives the low part of one character plus a carry for the next, and
     * after seven bytes the carry is emitted as an eighth character, even when it is zero.
     * Example: "6131" gives "ab"; an odd final hex digit is ignored.
     */
    public static String unpack7(final String str) {
        if (str == null) return null;
        int part, octet, value, byte7bit = 0, part2 = 0;
        final List<Byte> data = new LinkedList<>();

        for (int i = 0; i < (str.length() / 2); i++) {
            value = ((Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16)) & 0xff);
            part = value & ((1 << (7 - byte7bit)) - 1);
            octet = part << byte7bit | part2;
            part2 = value >> (7 - byte7bit);
            data.add((byte) octet);
            if (++byte7bit == 7) {
                data.add((byte) part2);
                byte7bit = 0;
                part2 = 0;
            }
        }
        final byte[] res = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            res[i] = data.get(i);
        }

        try {
            return new String(res, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
        }
        return "";
    }

    /**
     * Same unpacking as unpack7, but each character goes out as hex: "6131" gives "6162".
     */
    public static String pack7Upper(final String str) {
        if (str == null) return null;
        int part, octet, value, byte7bit = 0, part2 = 0;

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < (str.length() / 2); i++) {
            value = ((Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16)) & 0xff);
            part = value & ((1 << (7 - byte7bit)) - 1);
            octet = part << byte7bit | part2;
            part2 = value >> (7 - byte7bit);
            sb.append(String.format("%02X", octet));
            if (++byte7bit == 7) {
                sb.append(String.format("%02X", part2));
                byte7bit = 0;
                part2 = 0;
            }
        }
        return sb.toString();
    }
}
