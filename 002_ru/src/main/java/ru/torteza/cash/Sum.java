/*
 * Holds a money amount as an int count of hundredths plus an optional three-letter currency code,
 * serialized to XML as attributes c and s. Amounts come in either already in hundredths (int
 * constructors) or in whole units (double constructor, scaled by 100), and getSum converts back by
 * multiplying by 0.01. Arithmetic methods return new instances built with single-argument
 * constructors, so their results carry no currency. equals and hashCode use both fields.
 */
package ru.torteza.cash;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Sum", namespace = "http://cash-vendor.example")
public class Sum implements Comparable<Sum>, Serializable {

    static final long serialVersionUID = -8630614555296427348L;
    @XmlAttribute(name="c")
    private String currency;    
    @XmlAttribute(name="s")
    private int sum;

    public Sum() {        
    }

    /**
     * Only this constructor validates its input: the amount must be zero or more, and the code
     * must be exactly three uppercase letters. So "USD" passes, while "usd" or "US" throw
     * IllegalArgumentException.
     */
    public Sum(int value, String currency) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be equals or great zero: " + value);
        }

        if (currency == null) {
            throw new IllegalArgumentException("Currency is not set");
        }

        if (!currency.matches("[A-Z]{3}")) {
            throw new IllegalArgumentException("Currency is wrong: " + currency + "," + currency.matches("[A-Z]+"));
        }
        

        this.sum = value;
        this.currency = currency;
    }

    /**
     * Takes hundredths with no range check, so sub can produce negative amounts.
     */
    public Sum(int sum) {
        this.sum = sum;        
    }

    /**
     * Rounds whole units to hundredths, e.g. 0.125 times 100 is 12.5, which Math.round turns into
     * 13.
     */
    public Sum(double sum) {
        int koef = 100;
        this.sum = (int) Math.round(sum * koef);        
    }

    public Sum(Sum sum) {
        if (sum == null) {
            throw new NullPointerException("Sum is null");
        }

        this.sum = sum.sum;
        this.currency = sum.currency;
    }
    public Sum(int value, Currency currency) {
        this.sum = value;
        this.currency = String.valueOf(currency);                
    }

    public final int getBasicSum() {
        return sum;
    }

    public final Currency getCurrency() {
        return Currency.getInstance(currency);
    }

    public final double getSum() {
        double koef = 0.01;
        return (double) sum * koef;
    }

    @Override
    public String toString() {
        // The output follows the JVM default locale, not the stored currency: Ukrainian gets a
        // number with грн., country NP gets NRs, and any other locale uses its own currency
        // format.
        if ("uk".equals(Locale.getDefault().getLanguage())) {
            return NumberFormat.getNumberInstance().format(getSum()) + " грн.";            
        }
        
        if ("NP".equals(Locale.getDefault().getCountry())) {
            return NumberFormat.getNumberInstance().format(getSum()) + " NRs";            
        }        
        
        return NumberFormat.getCurrencyInstance().format(getSum());
    }

    public Sum add(Sum addSum) {
        if (addSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(sum + addSum.getBasicSum());
    }

    public Sum sub(Sum subSum) {
        if (subSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(sum - subSum.getBasicSum());
    }

    /**
     * Multiplies in whole units, then scales back: 150 times 200 hundredths is 1.5 × 2.0 = 3.0,
     * stored as 300.
     */
    public Sum mul(Sum mulSum) {
        if (mulSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(this.getSum() * mulSum.getSum());
    }

    /**
     * getSum is a double, so this also goes through the double constructor: 250 hundredths times 3
     * is 7.5, stored as 750.
     */
    public Sum mul(int multiplier) {
        return new Sum(this.getSum() * multiplier);
    }

    public Sum mul(double multiplier) {
        return new Sum((int) Math.round((double) getBasicSum() * multiplier));
    }

    /**
     * Works directly on hundredths: 1000 divided by 3 is 333.33, which rounds to 333.
     */
    public Sum div(double divider) {
        return new Sum((int) Math.round((double) getBasicSum() / divider));
    }    

    /**
     * The remainder is taken in hundredths, e.g. 1050 % 500 = 50; a zero divisor throws
     * ArithmeticException.
     */
    public Sum divRest(Sum divSum) {
        if (divSum == null) {
            throw new IllegalArgumentException("Сумма не должна быть null");
        }
        return new Sum(sum % divSum.getBasicSum());
    }    

    /**
     * Truncates to whole units: 1299 becomes 12.99, then 12, and the result is 1200.
     */
    public Sum intSum() {
        int intSum = (int) getSum();
        return new Sum(intSum * 100);
    }

    public boolean isEmpty() {
        return sum == 0;
    }

    /**
     * Compares amounts only, so two Sums with different currencies can compare as 0 while equals
     * returns false.
     */
    public int compareTo(Sum other) {
        return (int) Math.signum(sum - other.sum);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sum other = (Sum) obj;
        if ((this.currency == null) ? (other.currency != null) : !this.currency.equals(other.currency)) {
            return false;
        }
        if (this.sum != other.sum) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + (this.currency != null ? this.currency.hashCode() : 0);
        hash = 47 * hash + this.sum;
        return hash;
    }

    // Returns true when the sum is present and non-zero.
    public static boolean isSumEmpty(Sum nsum) {
        return (nsum != null && !nsum.isEmpty());    	
    }
}
