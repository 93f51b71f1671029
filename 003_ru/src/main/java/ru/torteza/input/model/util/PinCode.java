/*
 * Generates and checks digit codes carrying two check digits at fixed positions; the check digits
 * come from a CRC8 of the remaining characters masked with 0x63, printed as two decimal digits.
 */
package ru.torteza.input.model.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.kc7bfi.jflac.util.CRC8;

public final class PinCode {

    private PinCode() {
    }

    private static String generatePin() {
        SimpleDateFormat MONTH = new SimpleDateFormat("MM");
        SimpleDateFormat YEAR = new SimpleDateFormat("yy");
        Date now = new Date();
        SecureRandom random = new SecureRandom();
        String pin = String.format("%010d", Math.abs(random.nextInt()));
        // Ten random digits get the month inserted after the third and the two-digit year after
        // the sixth, giving 14 characters; the check digits then go after the fifth and tenth,
        // giving the 16-character form isValid accepts.
        pin = pin.substring(0, 3) + MONTH.format(now) + pin.substring(3, 6) + YEAR.format(now) + pin.substring(6);
        String mac = checksum(pin);
        return pin.substring(0, 5) + mac.substring(0, 1) + pin.substring(5, 10) + mac.substring(1) + pin.substring(10);
    }

    public static boolean isValid(String data) {
        if (data == null) {
            return false;
        }
        // A 12-character code holds its check digits at indexes 3 and 7, a 16-character one at 5
        // and 11; any other length fails.
        if (data.length() == 12) {
            String pin = data.substring(0, 3) + data.substring(4, 7) + data.substring(8);
            String crc = data.substring(3, 4) + data.substring(7, 8);
            return crc.equals(checksum(pin));
        } else if (data.length() == 16) {
            String pin = data.substring(0, 5) + data.substring(6, 11) + data.substring(12);
            String crc = data.substring(5, 6) + data.substring(11, 12);
            return crc.equals(checksum(pin));
        }
        return false;
    }

    private static boolean isValid(String data, String seria) {
        if ((data == null) || (data.length() != 12)) {
            return false;
        }
        String pin = data.substring(0, 3) + data.substring(4, 7) + data.substring(8);
        String crc = data.substring(3, 4) + data.substring(7, 8);
        return crc.equals(checksum(seria + pin));
    }

    private static String checksum(String pin) {
        return String.format("%02d", CRC8.calc(pin.getBytes(), pin.getBytes().length) & 0x63);
    }

}
