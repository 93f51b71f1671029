/*
 * Checks a card number held as ASCII digit bytes with the Luhn checksum: every second digit from
 * the right is doubled, 9 is taken off results above 9, and the total must divide by 10.
 */
package ru.torteza.hdw.dev.crd;

/**
 * Алгоритм Луна
 */
public final class LuhnChecker {

    private LuhnChecker() {}

    private static boolean checkLuhn(byte[] pan) {
        int sum = 0;

        for (int i = 0; i < pan.length; i++) {
            // Example "18": 8 adds 8, then 1 doubled adds 2, giving 10, so the result is true. Any
            // non-digit byte returns false, and an empty array sums to 0 and returns true.
            int digit = pan[pan.length - 1 - i] - 0x30;
            if (digit < 0 || digit > 9) {
                return false;
            }
            if ((i + 1) % 2 == 0) {
                digit <<= 1;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        if (sum % 10 == 0) {
            return true;
        } else {
            return false;
        }
    }


}
