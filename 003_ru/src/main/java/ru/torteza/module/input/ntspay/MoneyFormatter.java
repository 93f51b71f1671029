/*
 * Turns Sum values into display text. When the default locale's country is "RO", the basic sum is
 * treated as cents and written as a decimal amount with a currency suffix; for other countries
 * Sum.toString is used as is. A null sum always gives an empty string.
 */
package ru.torteza.module.input.ntspay;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.torteza.cash.Sum;

public final class MoneyFormatter {
    
    /**
     * Uses rounded mode with a RON suffix: 1500 becomes "15 RON" and 1550 becomes "15.50 RON".
     */
    private static String formatSum(final Sum sum) {
        if (sum == null) {
            return "";
        } else {
            if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                return formatCents(sum.getBasicSum(), true) + " RON";
            } else {
                return sum.toString();
            }
        } 
    }
    /**
     * Always shows two decimals with a euro sign, so 1500 becomes "15.00 €".
     */
    private static String formatSumEuro(final Sum sum) {
        if (sum == null) {
            return "";
        } else {
            if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                return formatCents(sum.getBasicSum(), false) + " \u20ac";
            } else {
                return sum.toString();
            }
        } 
    }
    /**
     * Same as formatSumEuro except that the caller chooses whether whole amounts drop their
     * decimals.
     */
    private static String formatSumRounded(final Sum sum, final boolean rounded) {
        if (sum == null) {
            return "";
        } else {
            if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                return formatCents(sum.getBasicSum(), rounded) + " \u20ac";
            } else {
                return sum.toString();
            }
        } 
    }

    /**
     * Divides the cents by 100.0 and formats the result; the decimal separator is forced to '.'
     * and grouping is turned off, so 123456 becomes "1234.56" whatever the default locale's
     * separators are.
     */
    private static String formatCents(final int cents, final boolean rounded) {
        final DecimalFormat df = new DecimalFormat();
        if (rounded) {
            // In rounded mode, only an exact multiple of 100 loses its decimals; 1500 gives "15",
            // while 1501 gives "15.01".
            if (cents % 100 == 0) {
                df.setMaximumFractionDigits(0);
                df.setMinimumFractionDigits(0);
            } else {
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
            }
        } else {
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
        }
        final DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(cents / 100.0);
    }
}
