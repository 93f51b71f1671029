/*
 * Looks up exchange rates from the reference data held by ReferenceManager and turns sums into
 * locale-tagged CurrencySum values. findRate and convert use the same two-pass search. The first
 * pass runs from the end of the rate array, looking for an entry that matches both the currency
 * and the service id. The second pass looks for a general entry with no service id. Both passes
 * skip rates whose start date is not yet past. convert takes the client rate from findRate and
 * then the provider rate for the base currency, and missing or failing reference data yields null
 * rather than an exception.
 */
package ru.torteza.cash.currency;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.cash.Sum;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;

public final class CurrencyConverter {

    /**
     * Maps a currency code to a locale string that localeFor reads. It is loaded once when the
     * class initialises, so a missing bundle fails class loading.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.cash.currency.locales");

    /**
     * Returns the rate per one unit of the currency for service sid. A null currency means no
     * conversion and gives 1, while no usable rate gives null.
     */
    public static Double findRate(String currency, int sid) {
        if (currency == null) {
            return 1D;
        }

        CurrencyRate[] crs = null;

        try {
            crs = ReferenceManager.getInstance().getCurrencyRates();
            if (crs == null || crs.length == 0) {
                return null;
            }

            // ищем по услуге
            CurrencyRate cr = null;
            int i;
            Date now = new Date();
            // Scanning from the end makes the last matching entry in the array win over earlier
            // ones.
            for (i = crs.length - 1; i >= 0; i--) {
                cr = crs[i];
                if (cr.getCurrency().equals(currency)
                        && cr.getFrom().before(now)
                        && (cr.getServiceId() != null && cr.getServiceId() == sid)) {
                    // The rate is quoted per nominal units: a rate of 45.5 with nominal 10 gives
                    // 4.55 per unit.
                    return cr.getRate() / cr.getNominal();
                }
            }

            // ищем общий курс
            for (i = crs.length - 1; i >= 0; i--) {
                cr = crs[i];
                if (cr.getCurrency().equals(currency)
                        && cr.getServiceId() == null
                        && cr.getFrom().before(now)) {
                    return cr.getRate() / cr.getNominal();
                }
            }

        } catch (ReferenceException ex) {
        }

        // Reached when the reference lookup throws, or when neither pass finds a rate whose start
        // is before now.
        return null;
    }

    /**
     * Produces the sum in the provider's currency. The input goes through div with the client rate
     * and then through div with the provider rate per nominal. The locale comes from the provider
     * rate's currency. Returns null if either rate is missing.
     */
    private static CurrencySum convert(String from, int sid, Sum inputSum) {
        Double clientCurrencyRate = findRate(from, sid);
        if (clientCurrencyRate == null) {
            return null;
        }

        // Provider rates are keyed on the client currency. When that is null, the system currency
        // is used, and RUB when that is null too.
        String baseCurrency = from != null ? from : SystemProperties.getCurrency();
        if (baseCurrency == null) {
            baseCurrency = "RUB";
        }

        ProviderCurrencyRate[] crs = null;

        try {
            crs = ReferenceManager.getInstance().getProviderCurrencyRates();
            if (crs == null || crs.length == 0) {
                return null;
            }

            // ищем по услуге
            ProviderCurrencyRate cr = null;
            int i;
            Date now = new Date();
            for (i = crs.length - 1; i >= 0; i--) {
                cr = crs[i];
                if (cr.getBaseCurrency().equals(baseCurrency)
                        && cr.getFrom().before(now)
                        && (cr.getServiceId() != null && cr.getServiceId() == sid)) {
                    // With a provider rate of 30 and nominal 10 the second divisor is 3.0. A
                    // currency without a bundle entry gives a null locale, which
                    // CurrencySum.toString replaces with the default.
                    return new CurrencySum(inputSum.div(clientCurrencyRate).div(cr.getRate() / cr.getNominal()),
                            localeFor(cr.getCurrency()));
                }
            }

            // ищем общий курс
            for (i = crs.length - 1; i >= 0; i--) {
                cr = crs[i];
                if (cr.getBaseCurrency().equals(baseCurrency)
                        && cr.getServiceId() == null
                        && cr.getFrom().before(now)) {
                    return new CurrencySum(inputSum.div(clientCurrencyRate).div(cr.getRate() / cr.getNominal()),
                            localeFor(cr.getCurrency()));
                }
            }

        } catch (ReferenceException ex) {
        }

        return null;
    }

    /**
     * Bundle values are read as language and country at fixed positions, so "uk_UA" gives language
     * uk and country UA. Any failure, including a missing key, a null currency or a shorter value,
     * returns null.
     */
    private static Locale localeFor(String currency) {
        try {
            String str = bundle.getString(currency);
            return new Locale(str.substring(0, 2), str.substring(3, 5));
        } catch (Exception ex) {
        }

        return null;
    }

}
