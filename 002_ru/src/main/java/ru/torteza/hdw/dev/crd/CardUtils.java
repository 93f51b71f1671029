/*
 * Checks a card number given as ASCII digit bytes with the Luhn checksum.
 */
package ru.torteza.hdw.dev.crd;

public class CardUtils {
    
    
    // implements Luhn algoritm    
    public static boolean lunhPanValidator(byte[] pan) {
        // Digits are read right to left, and every second one is doubled, with 9 subtracted when
        // the result passes 9. For "18": 8 stays 8, 1 doubles to 2, the sum is 10, so the result
        // is true. Any non-digit byte gives false, and an empty array sums to 0 and returns true.
        int sum = 0;
        int degit = 0;
        for (int i = 0; i < pan.length; i++) {
            degit =  pan[pan.length - 1 - i] - (byte)'0';
            if (degit < 0 || degit > 9)
                return false;
            if ((i + 1) % 2 == 0) {
                degit *= 2;
                if (degit > 9)
                    degit -= 9;
            }

            sum +=  degit;
        }
        return sum % 10 == 0;
    }
}
