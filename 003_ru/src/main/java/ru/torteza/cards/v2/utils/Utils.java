package ru.torteza.cards.v2.utils;

/**
 * Служебные методы
 */
public class Utils {

    private Utils() {
    }

    /**
     * Маскирует номер карты, оставляя первые и последние четыре цифры
     *
     * @param pan номер карты
     * @return маскированный номер или "null", если номер короче пяти символов
     */
    public static String getMaskedPan(final String pan) {
        // Fewer than five characters gives the literal string "null"; five to seven characters
        // repeat digits, so "12345" gives "1234...2345".
        if (pan == null || pan.length() < 5) return "null";
        // "1234567890123456" becomes "1234...3456".
        return pan.substring(0, 4) + "..." + pan.substring(pan.length() - 4);
    }

}
