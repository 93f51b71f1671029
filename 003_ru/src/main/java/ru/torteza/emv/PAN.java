package ru.torteza.emv;

import ru.torteza.util.Util;

/**
 * Application Primary Account Number (tag 5A): compressed numeric, padded with trailing F nibbles.
 */
public class PAN {

    private final String pan;

    public PAN(byte[] data) {
        String s = Util.byteArrayToHexString(data);
        int end = s.indexOf('F');
        this.pan = end < 0 ? s : s.substring(0, end);
    }

    public String getPanAsString() {
        return pan;
    }

    @Override
    public String toString() {
        return pan;
    }
}
