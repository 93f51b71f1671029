package ru.torteza.hardware.device.modem;

/**
 * Hex text of a modem reply as bytes: "0410" gives {0x04, 0x10}. Characters other than hex
 * digits are not allowed; an odd trailing digit is dropped.
 */
public final class HexCodec {

    private HexCodec() {
    }

    public static byte[] decode(final String hex) {
        final byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return res;
    }
}
