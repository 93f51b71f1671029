package ru.torteza.iso7816;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A BER-TLV data object (ISO/IEC 7816-4 annex D): tag, length, value. Lengths up to 127 take one
 * byte; longer ones are 0x81 to 0x84 followed by that many length bytes.
 */
public class BERTLV {

    private final Tag tag;
    private final byte[] value;

    public BERTLV(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValueBytes() {
        return value.clone();
    }

    public int getLength() {
        return value.length;
    }

    /**
     * Tag, length and value as they go on the wire.
     */
    public byte[] toBERTLVByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = tag.getTagBytes();
        out.write(t, 0, t.length);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len <= 0xFF ? 1 : len <= 0xFFFF ? 2 : len <= 0xFFFFFF ? 3 : 4;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >> (8 * i));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * Reads one object from the stream.
     *
     * @throws IOException when the stream ends inside the object or the length form is invalid
     */
    public static BERTLV read(InputStream is) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int b = next(is);
        t.write(b);
        if ((b & 0x1F) == 0x1F) {
            do {
                b = next(is);
                t.write(b);
            } while ((b & 0x80) != 0);
        }
        int len = next(is);
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 4) {
                throw new IOException("Invalid length field: 0x" + Integer.toHexString(len));
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | next(is);
            }
        } else if (len == 0x80) {
            throw new IOException("Indefinite length is not allowed");
        }
        byte[] value = new byte[len];
        int off = 0;
        while (off < len) {
            int r = is.read(value, off, len - off);
            if (r < 0) {
                throw new IOException("Value truncated: " + off + " of " + len + " bytes");
            }
            off += r;
        }
        return new BERTLV(new Tag(t.toByteArray()), value);
    }

    /**
     * All objects of a byte string, skipping the 0x00 and 0xFF padding allowed between them.
     */
    public static List<BERTLV> parseList(byte[] data) throws IOException {
        List<BERTLV> res = new ArrayList<BERTLV>();
        java.io.ByteArrayInputStream is = new java.io.ByteArrayInputStream(data);
        while (is.available() > 0) {
            is.mark(1);
            int b = is.read();
            if (b == 0x00 || b == 0xFF) {
                continue;
            }
            is.reset();
            res.add(read(is));
        }
        return res;
    }

    private static int next(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new IOException("Unexpected end of TLV data");
        }
        return b;
    }

    @Override
    public String toString() {
        return tag + " " + value.length + " " + ru.torteza.util.Util.byteArrayToHexString(value);
    }
}
