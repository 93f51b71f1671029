/*
 * Maps a three-letter currency code to a numeric code, first from a small local table and
 * otherwise from java.util.Currency.
 */
package ru.torteza.pos;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Числовые коды валют.
 */
public final class CurrencyCodes {

    private static final Map<String, Integer> NUMERIC_CODES;

    static {
        NUMERIC_CODES = new HashMap<>();
        NUMERIC_CODES.put("RUB", 643);
        NUMERIC_CODES.put("RUR", 810);
        // Новый код белорусского рубля
        NUMERIC_CODES.put("BYN", 933);
    }

    private CurrencyCodes() {
        //disable
    }

    public static int getNumericCode(String currency) {
        Integer res;
        // Codes not in the table go to Currency.getInstance, which throws IllegalArgumentException
        // for an unknown code and NullPointerException for null.
        if ((res = NUMERIC_CODES.get(currency)) != null) {
            return res;
        } else {
            //Для бакса - вернет 840
            return Currency.getInstance(currency).getNumericCode();
        }
    }
}
