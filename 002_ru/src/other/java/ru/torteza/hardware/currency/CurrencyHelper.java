/*
 * Validates a currency code: null throws NullPointerException, and anything other than exactly
 * three uppercase Latin letters throws IllegalArgumentException.
 */
package ru.torteza.hardware.currency;

public class CurrencyHelper {

    public static void checkCurrency(String curr){
        if (curr == null) {
            throw new NullPointerException("Currency in set is null");
        }
        if (curr.length() != 3 || !curr.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Wrong currency code: " + curr);
        }

    }

}
