/*
 * Masks a card number to its first four characters, "...", and its last four; null or fewer than
 * five characters gives the text null.
 */
package ru.torteza.cards.v2.utils;

public class Utils {

    public static String getMaskedPan(String pan) {
        if (pan != null && pan.length() >= 5) {
            return pan.substring(0, 4) + "..." + pan.substring(pan.length() - 4);
        }
        return "null";
    }
}
