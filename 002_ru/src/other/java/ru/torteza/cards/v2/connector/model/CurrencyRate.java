/*
 * Immutable exponent and rate pair with a toString for logging.
 */
package ru.torteza.cards.v2.connector.model;

public class CurrencyRate {

    private final int exponent;
    private final long rate;

    /**
     * The default is exponent 0 and rate 1; FinanceOperation uses it whenever no rate is supplied.
     */
    public CurrencyRate(){
        this(0, 1);
    }

    public CurrencyRate(int exponent, long rate) {
        this.exponent = exponent;
        this.rate = rate;
    }

    public int getExponent() {
        return exponent;
    }

    public long getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "CurrencyRate{" +
                "exponent=" + exponent +
                ", rate=" + rate +
                '}';
    }
}
