/*
 * Serializable pair of a Sum and the Locale used to print it as money; toString formats the amount
 * with that locale's currency format.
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

    @Override
    public String toString() {
        Locale l = null;
        // A null locale falls back to the JVM default, so the same object can print differently on
        // another machine.
        l = locale != null ? locale : Locale.getDefault();

        // Ukrainian-language and Nepal-country locales get a fixed suffix appended after the
        // formatted amount.
        if ("uk".equals(l.getLanguage())) {
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum()) + " грн.";
        } else if ("NP".equals(l.getCountry())) {
            return NumberFormat.getCurrencyInstance(l).format(getSum().getSum()) + " NRs";
        }

        return NumberFormat.getCurrencyInstance(l).format(getSum().getSum());
    }
}
