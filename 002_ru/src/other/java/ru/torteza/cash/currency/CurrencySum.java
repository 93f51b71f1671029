/*
 * Holds a Sum together with the Locale used to print it, as built by CurrencyUtil.getCross, and
 * formats it as a currency string.
 */
package ru.torteza.cash.currency;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import ru.torteza.cash.Sum;

public class CurrencySum implements Serializable {
    private static final long serialVersionUID = -4009186989477227904L;

    private Sum sum;
    private Locale locale;

    public CurrencySum() {
    }

    public CurrencySum(Sum sum, Locale locale) {
        this.sum = sum;
        this.locale = locale;
    }

    public Sum getSum() {
        return sum;
    }

    public void setSum(Sum sum) {
        this.sum = sum;
    }


    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }


    /**
     * A null locale falls back to the JVM default. Ukrainian-language and Nepal locales get an
     * extra currency suffix after the standard currency format. The sum must be set, or formatting
     * fails.
     */
    public String toString() {
        Locale l = locale;
        if (l == null) l = Locale.getDefault();
        if ("uk".equals(l.getLanguage())) {
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum()) + " грн.";
        }
        if ("NP".equals(l.getCountry())) {
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum()) + " NRs";
        }
        return NumberFormat.getCurrencyInstance(l).format(getSum().getSum());
    }


}
