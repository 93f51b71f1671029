/*
 * Converts a sum between currencies using rate tables from the reference manager, and maps
 * currency codes to locales for display. getRate searches the currency rates, first for one bound
 * to the given service id and then for a general one; getCross applies that rate and then a
 * provider rate found the same way, giving a CurrencySum whose locale comes from the bundle. A
 * missing table, a missing match or a reference failure yields null rather than an exception, so
 * callers must check for null.
 */
package ru.torteza.cash.currency;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Sum;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;

public class CurrencyUtil {
    /**
     * Loaded once when the class is initialised from the "locales" bundle of this package; keys
     * are currency codes and values are locale strings parsed by getCurrencyLocale.
     */
    private static final ResourceBundle currencyLocaleBundle = ResourceBundle.getBundle(CurrencyUtil.class.getPackage().getName() + ".locales");

    /**
     * Gives the value of one unit of the currency as rate divided by nominal, e.g. rate 75.0 for
     * nominal 100 gives 0.75. A null currency means no conversion and yields 1.0.
     */
    public static Double getRate(String currency, int sid) {
        if (currency == null) return 1.0;

        try {
            CurrencyRate[] rates = ReferenceManager.getInstance().getCurrencyRates();


            // An empty or absent table gives null, not the neutral 1.0.
            if (rates == null || rates.length == 0) {
                return null;
            }

            Date now = new Date();
            // First pass, walked from the last element backwards so a later entry wins: only rates
            // already in force (start strictly before now) for this service id, compared as a
            // short.
            for (int i = rates.length - 1; i >= 0; i--) {
                CurrencyRate cr = rates[i];
                if (cr.getCurrency().equals(currency)) {
                    if (cr.getFrom().before(now) && cr.getServiceId() != null
                            && cr.getServiceId().shortValue() == sid) {
                        return cr.getRate() / cr.getNominal();
                    }
                }
            }

            // Second pass, used only when no service-specific rate matched: general rates with no
            // service id.
            for (int i = rates.length - 1; i >= 0; i--) {
                CurrencyRate cr = rates[i];
                if (cr.getCurrency().equals(currency)) {
                    if (cr.getServiceId() == null && cr.getFrom().before(now)) {
                        return cr.getRate() / cr.getNominal();
                    }
                }
            }

            return null;
        } catch (ReferenceException ex) {
            return null;
        }
    }



    /**
     * Divides out by the currency rate and then by the provider rate per unit, e.g. out 1500, rate
     * 1.0 and provider rate 15 per nominal 1 give 100 in the provider's target currency.
     */
    public static CurrencySum getCross(String currency, int sid, Sum out) {
        Double rate = getRate(currency, sid);
        if (rate == null) return null;
        // The null currency is resolved only after getRate, so the conversion keeps rate 1.0 while
        // the resolved code selects the provider rates by base currency.
        if (currency == null) currency = SystemProp.getCurrency();
        if (currency == null) currency = "RUB";

        try {
            ProviderCurrencyRate[] rates = ReferenceManager.getInstance().getProviderCurrencyRates();


            if (rates == null || rates.length == 0) {
                return null;
            }

            Date now = new Date();
            // Same two passes as getRate: a service-specific rate in force first, then a general
            // one.
            for (int i = rates.length - 1; i >= 0; i--) {
                ProviderCurrencyRate cr = rates[i];
                if (cr.getBaseCurrency().equals(currency)) {
                    if (cr.getFrom().before(now) && cr.getServiceId() != null
                            && cr.getServiceId().shortValue() == sid) {
                        return new CurrencySum ( out.div(rate.doubleValue()).div( cr.getRate() / cr.getNominal()), getCurrencyLocale(cr.getCurrency()) );
                    }
                }
            }

            for (int i = rates.length - 1; i >= 0; i--) {
                ProviderCurrencyRate cr = rates[i];
                if (cr.getBaseCurrency().equals(currency)) {
                    if (cr.getServiceId() == null && cr.getFrom().before(now)) {
                        return new CurrencySum ( out.div(rate.doubleValue()).div( cr.getRate() / cr.getNominal()), getCurrencyLocale(cr.getCurrency()) );
                    }
                }
            }

            return null;
        } catch (ReferenceException ex) {
            return null;
        }
    }

    /**
     * Expects values shaped like "ru_RU": two language letters, a separator, then two country
     * letters. A missing key, a null code or a shorter value throws and yields null.
     */
    public static Locale getCurrencyLocale(String currency) {
        try {
            String locale = currencyLocaleBundle.getString(currency);
            return new Locale(locale.substring(0, 2), locale.substring(3, 5));
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Falls back in order: a non-empty argument, the system currency, the payment system's
     * currency code (any failure ignored), then "RUB".
     */
    public static String getCurrencyOrDefault(String currency) {
        String res = null;
        if (currency != null && ! currency.isEmpty()) return currency;
        if ((res = SystemProp.getCurrency()) == null || res.isEmpty()) {
            try {
                res = ReferenceManager.getInstance().getPaymentSystem().getCurrencyCode();
            } catch (Exception e) {
            }
        }
        if (res==null || res.isEmpty()) res = "RUB";
        return res;
    }
}
