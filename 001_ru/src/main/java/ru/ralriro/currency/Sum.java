/*
 * Keeps an immutable amount as a long count of minor units with a currency code string; add and
 * compareTo require both Sums to have the same code, equals compares it too, and add and mul
 * return new Sums instead of changing this one.
 */
package ru.ralriro.currency;

import java.io.Serializable;
import java.util.Currency;
import java.util.Objects;

/**
 * An amount in minor units (kopecks) of a currency, named by its ISO 4217 letter code.
 */
public class Sum implements Serializable, Comparable<Sum> {
    private static final long serialVersionUID = 1L;

    private final long value;
    private final String currency;

    public Sum(long value, String currency) {
        if (currency == null) throw new IllegalArgumentException("Currency is null");
        this.value = value;
        this.currency = currency;
    }

    public long getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * @return the ISO 4217 numeric code of the currency (643 for RUB)
     */
    public int getCurrencyCode() {
        // Currency.getInstance throws IllegalArgumentException when the stored code is not a known
        // ISO 4217 code; the constructor accepts any non-null string, so an unknown code first
        // fails here.
        return Currency.getInstance(currency).getNumericCode();
    }

    public Sum add(Sum other) {
        checkCurrency(other);
        // For example 500 RUB plus 250 RUB gives 750 RUB, while 500 RUB plus 250 USD throws before
        // any sum is made.
        return new Sum(value + other.value, currency);
    }

    public Sum mul(long multiplier) {
        return new Sum(value * multiplier, currency);
    }

    private void checkCurrency(Sum other) {
        if (!currency.equals(other.currency)) {
            throw new IllegalArgumentException("Currency mismatch: " + currency + " and " + other.currency);
        }
    }

    @Override
    public int compareTo(Sum o) {
        checkCurrency(o);
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sum)) return false;
        Sum other = (Sum) o;
        return value == other.value && currency.equals(other.currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, currency);
    }

    @Override
    public String toString() {
        return value + " " + currency;
    }
}
