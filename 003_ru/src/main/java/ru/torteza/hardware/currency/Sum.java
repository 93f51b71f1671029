/*
 * Immutable non-negative amount in minor units, tied to a three-character currency code. Every
 * arithmetic method returns a new Sum built through the constructor, so any result below zero
 * throws IllegalArgumentException. add, sub and compareTo call check first, which rejects null and
 * a different currency.
 */
package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Objects;

/**
 * Value object. Can be used for work with some amount
 *
 */
public class Sum implements Serializable, Comparable<Sum> {
    private static final long serialVersionUID = 0L;
    
    private final int value;
    private final String currency;

    /**
     * Zero is allowed and is what isEmpty reports.
     */
    public Sum(int value, String currency) {
        if (value < 0)
            throw new IllegalArgumentException("Value must be great or equals 0, but there " + value + " " + currency);
        if (currency == null)
            throw new NullPointerException("Currency in set is null");
        if (currency.length() != 3)
            throw new IllegalArgumentException("Wrong currency code: " + currency);

        this.value = value;
        this.currency = currency;
    }

    /** 
     * cent included 
     */
    public int getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    public Sum add(Sum oth) {
        check(oth);
        return new Sum(value + oth.value, currency);
    }

    /**
     * Example: 500 minus 700 gives -200, which the constructor rejects.
     */
    public Sum sub(Sum oth) {
        check(oth);
        return new Sum(value - oth.value, currency);
    }

    public Sum mul(int multiplier) {
        // The int product can overflow. A wrapped negative result, or a negative multiplier, is
        // rejected by the constructor.
        return new Sum(value * multiplier, currency);
    }

    public Sum mul(double multiplier) {
        // Math.round rounds halves up, so 5 × 0.5 = 2.5 becomes 3.
        return new Sum((int)Math.round(value * multiplier), currency);
    }

    public Sum div(double divider) {
        // Example: 10 / 4 = 2.5 rounds to 3.
        return new Sum((int)Math.round(value / divider), currency);
    }

    public boolean isEmpty() {
        if (value == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Sum o) {
        check(o);
        // Both values are non-negative ints, so the difference cannot overflow.
        return value - o.value;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 11 * hash + this.value;
        hash = 11 * hash + Objects.hashCode(this.currency);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sum other = (Sum) obj;
        if (this.value != other.value) {
            return false;
        }
        return Objects.equals(this.currency, other.currency);
    }



    @Override
    public String toString() {
        return "Sum{" + "value=" + value + ", currency=" + currency + '}';
    }
    
    

    /**
     * The currency comparison is exact and case-sensitive.
     */
    private void check(Sum sum) {
        if (sum == null)
            throw new NullPointerException("Sum is null");
        if (!currency.equals(sum.getCurrency()))
            throw new IllegalArgumentException("Wrong currency, expected: " + currency + ", obtained: " + sum.getCurrency());
    }
}
