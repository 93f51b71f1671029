package ru.torteza.hardware.currency;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats amounts of money according to the profile of their currency.
 */

public final class MoneyFormatter {

    /**
     * Formats the sum according to the profile of its currency.
     *
     * @param sum amount, may be null
     * @return formatted amount or "-" if <code>sum</code> is null
     */
    public static String formatSum(Sum sum) {
        if (sum == null) {
            return "-";
        } else {
            return formatAmount(sum.getValue(), sum.getCurrency(), null);
        }
    }

    /**
     * Formats the nominal of the denomination according to the profile of its currency.
     *
     * @param denomination denomination, may be null
     * @return formatted nominal or "-" if <code>denomination</code> is null
     */
    public static String formatDenomination(Denomination denomination) {
        if (denomination == null) {
            return "-";
        } else {
            return formatAmount(denomination.getNominal(), denomination.getCurrency(), null);
        }
    }

    /**
     * @param sum     amount, may be null
     * @param country code of the profile whose locale is used
     * @return amount formated according to currency profile in format {@linkplain CashProfile#getTemplate() template}
     * or localized currency format, "-" if <code>sum</code> is null
     */
    private static String formatSumIn(Sum sum, String country) {
        if (sum == null) {
            return "-";
        } else {
            return formatAmount(sum.getValue(), sum.getCurrency(), country);
        }
    }

    /**
     * @param denomination denomination, may be null
     * @param country      code of the profile whose locale is used
     * @return nominal formated according to currency profile in format {@linkplain CashProfile#getTemplate() template}
     * or localized currency format, "-" if <code>denomination</code> is null
     */
    private static String formatDenominationIn(Denomination denomination, String country) {
        if (denomination == null) {
            return "-";
        } else {
            return formatAmount(denomination.getNominal(), denomination.getCurrency(), country);
        }
    }

    /**
     * Formats the amount; on any failure falls back to the currency format of the default locale.
     */
    public static String formatAmount(int sum, String currency, String country) {
        try {
            CashProfile cp = CurrencyLookup.loadProfile(currency);
            // A non-null country must itself load as a profile (three characters), otherwise
            // formatting drops to the catch branch.
            Locale l = country == null ? cp.getLocale() : CurrencyLookup.localeOf(country);
            String template;
            if ((template = cp.getTemplate()) != null) {
                MessageFormat f;
                return (f = new MessageFormat(template, l)).format(new Object[]{((double) sum / cp.getScale())});
            } else {
                return NumberFormat.getCurrencyInstance(l).format(sum / 100.0);
            }
        } catch (Throwable e) {
            return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(sum / 100.0);
        }
    }

    /**
     * Removes every literal ".00", e.g. "1,000.00" becomes "1,000". Output that uses a comma
     * decimal separator is left unchanged.
     */
    private static String formatAmountDropZeros(int sum, String currency, boolean dropZeros) {
        String val = formatAmount(sum, currency, null);
        if (dropZeros) {
            return val.replace(".00", "");
        } else {
            return val;
        }
    }
}
