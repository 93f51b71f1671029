/*
 * Accepts a 12-character string only when its last two characters equal the two-digit CRC8
 * checksum, masked with 0x63, of its first ten characters after upper-casing.
 */
package ru.torteza.input.model.util;

import org.kc7bfi.jflac.util.CRC8;

public final class PinValidator {

    private PinValidator() {
    }

    private static String checksum(String pin) {
        return String.format("%02d", CRC8.calc(pin.getBytes(), pin.getBytes().length) & 0x63);
    }

    public static boolean isValid(String data) {
        if ((data == null) || (data.length() != 12)) {
            return false;
        }
        data = data.toUpperCase();
        String pin = data.substring(0, 10);
        String crc = data.substring(10, 12);
        return crc.equals(checksum(pin));
    }

}
