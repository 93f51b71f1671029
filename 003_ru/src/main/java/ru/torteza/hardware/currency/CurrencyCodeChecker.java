/*
 * Static check that a currency code is exactly three uppercase letters A–Z, throwing
 * NullPointerException for null and IllegalArgumentException otherwise.
 */
package ru.torteza.hardware.currency;

public final class CurrencyCodeChecker {

    private CurrencyCodeChecker() {
    }

    public static void validateCurrencyCode(String curr) {
        if (curr == null) {
            throw new NullPointerException("Currency in set is null");
        }

        if (curr.length() != 3 || !curr.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Wrong currency code: " + curr);
        }
    }
}
