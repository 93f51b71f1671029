package ru.torteza.emv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.iso7816.BERTLV;
import ru.torteza.iso7816.Tag;
import ru.torteza.util.Util;

/**
 * TLV reading, APDU sending and the RSA recovery of EMV Book 2 used by the EMV core.
 */
public final class EMVUtil {

    private EMVUtil() {
    }

    /**
     * The next BER-TLV object of the stream; a malformed one is an IllegalArgumentException.
     */
    public static BERTLV getNextTLV(InputStream is) {
        try {
            return BERTLV.read(is);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    static Tag readTag(InputStream is) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int b = is.read();
        if (b < 0) {
            throw new IOException("Unexpected end of data");
        }
        t.write(b);
        if ((b & 0x1F) == 0x1F) {
            do {
                b = is.read();
                if (b < 0) {
                    throw new IOException("Unexpected end of data");
                }
                t.write(b);
            } while ((b & 0x80) != 0);
        }
        return new Tag(t.toByteArray());
    }

    /**
     * Sends a command APDU given as hex digits and returns the card's reply as it is.
     */
    public static ABDUResponse sendCmdNoParse(ApduChannel channel, String command) throws CardReaderException {
        return channel.transmit(Util.fromHexString(command));
    }

    /**
     * The first object with the tag, searched through constructed objects too; null when absent.
     */
    static byte[] find(byte[] data, Tag tag) {
        try {
            return find(BERTLV.parseList(data), tag);
        } catch (IOException ex) {
            return null;
        }
    }

    private static byte[] find(List<BERTLV> list, Tag tag) throws IOException {
        for (BERTLV tlv : list) {
            if (tlv.getTag().equals(tag)) {
                return tlv.getValueBytes();
            }
            if (tlv.getTag().isConstructed()) {
                byte[] r = find(BERTLV.parseList(tlv.getValueBytes()), tag);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * RSA recovery (EMV Book 2, 5.1): data ^ exponent mod modulus, as many bytes as the modulus.
     *
     * @throws IllegalArgumentException when the data is not as long as the modulus
     */
    static byte[] recover(byte[] data, byte[] exponent, byte[] modulus) {
        if (data.length != modulus.length) {
            throw new IllegalArgumentException("Signed data length " + data.length + " differs from key length " + modulus.length);
        }
        BigInteger r = new BigInteger(1, data).modPow(new BigInteger(1, exponent), new BigInteger(1, modulus));
        byte[] b = r.toByteArray();
        byte[] res = new byte[modulus.length];
        int n = Math.min(b.length, res.length);
        System.arraycopy(b, b.length - n, res, res.length - n, n);
        return res;
    }

    static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                if (p != null) {
                    md.update(p);
                }
            }
            return md.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            if (p != null) {
                out.write(p, 0, p.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Checks the frame of recovered data: header 6A, the format byte, trailer BC, and that the
     * SHA-1 hash before the trailer is the hash of the bytes from the format byte up to the hash,
     * followed by the extra data given.
     */
    static boolean checkRecovered(byte[] rec, int format, byte[]... extra) {
        if (rec.length < 22 || rec[0] != 0x6A || rec[1] != (byte) format || rec[rec.length - 1] != (byte) 0xBC) {
            return false;
        }
        byte[] body = java.util.Arrays.copyOfRange(rec, 1, rec.length - 21);
        byte[] hash = java.util.Arrays.copyOfRange(rec, rec.length - 21, rec.length - 1);
        byte[][] parts = new byte[extra.length + 1][];
        parts[0] = body;
        System.arraycopy(extra, 0, parts, 1, extra.length);
        return java.util.Arrays.equals(hash, sha1(parts));
    }
}
