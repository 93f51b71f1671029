/*
 * Holds a smart-card response APDU: the data bytes plus the two status bytes SW1 and SW2, which
 * are combined into a 16-bit status word at construction. One constructor takes the parts; the
 * other splits a raw reply whose last two bytes are the status. Equality and hashing use the data
 * contents and both status bytes.
 */
package ru.torteza.hdw.dev.crd;

import java.util.Arrays;

public class ABDUResponse {

    private final byte[] data;
    private final byte sw1;
    private final byte sw2;

    private final int statusWord;

    private static int SW_SUCCESS = 0x9000;
    private static int SW_FILE_INVALIDATED = 0x6283;
    private static int SW_WARNING_NO_INFO = 0x6300;
    private static int SW_RECORD_NOT_FOUND = 0x6A83;

    /**
     * The data array is stored by reference, so later changes by the caller show through getData
     * and equals.
     */
    public ABDUResponse(byte[] data, byte sw1, byte sw2) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;

        // Masking with 0xff stops sign extension: 0x90 is the byte -112, and only the masked value
        // shifted left 8 plus 0x00 gives 0x9000.
        statusWord = ((sw1 & 0xff) << 8) + (sw2 & 0xff);
    }

    /**
     * Example: {0x6F, 0x00, 0x90, 0x00} gives data {0x6F, 0x00}, sw1 0x90 and sw2 0x00. Fewer than
     * two bytes makes the indexing throw ArrayIndexOutOfBoundsException.
     */
    public ABDUResponse(byte[] response) {
        sw1 = response[response.length - 2];
        sw2 = response[response.length - 1];

        // Copies the leading bytes into a new array, so this constructor does not share the
        // caller's array.
        byte[] responseDate = new byte[response.length - 2];
        System.arraycopy(response, 0, responseDate, 0, responseDate.length);
        data = responseDate;

        statusWord = ((sw1 & 0xff) << 8) + (sw2 & 0xff);
    }

    public final byte[] getData() {
        return data;
    }

    public final byte getSw1() {
        return sw1;
    }

    public final byte getSw2() {
        return sw2;
    }

    /**
     * This is getStatusWord narrowed to 16 bits, so words from 0x8000 upward turn negative: 0x9000
     * becomes -28672.
     */
    public final short getStatusWordAsShort() {
        return (short) (((sw1 & 0xff) << 8) + (sw2 & 0xff));
    }

    public final int getStatusWord() {
        return statusWord;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // (b + 256) % 256 maps a signed byte to 0..255, so -112 prints as 0x90.
            sb.append(String.format("0x%02x ", (b + 256) % 256));
        }

        // The last part decodes data with the platform default charset.
        return "ABDUResponse{"
                + "date=" + sb.toString()
                + ", sw1=" + String.format("0x%02x", (sw1 + 256) % 256)
                + ", sw2=" + String.format("0x%02x", (sw2 + 256) % 256)
                + ", dateToStr: " + new String(data)
                + '}';
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + Arrays.hashCode(this.data);
        hash = 29 * hash + this.sw1;
        hash = 29 * hash + this.sw2;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ABDUResponse other = (ABDUResponse) obj;
        // statusWord is not compared because it follows from sw1 and sw2.
        if (!Arrays.equals(this.data, other.data)) {
            return false;
        }
        if (this.sw1 != other.sw1) {
            return false;
        }
        if (this.sw2 != other.sw2) {
            return false;
        }
        return true;
    }

}
