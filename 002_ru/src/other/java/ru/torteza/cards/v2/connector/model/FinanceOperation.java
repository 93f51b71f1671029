/*
 * Immutable description of a financial operation: amount and fee as raw longs, optional
 * currencies, merchant category code, vendor, a free-form string map and a currency rate. Seven
 * constructors cover different subsets and set the fields they do not take to null. Each
 * constructor sets rate to a non-null value, so getRate never returns null.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Map;

public class FinanceOperation {

    private final Map<String, String> data;
    private final long amount;
    private final long fee;
    private final Currency currency;
    private final Currency feeCurrency;
    private final CurrencyRate rate;
    private final String mcc;
    private final String vendor;

    public FinanceOperation(long amount, long fee) {
        this.data = null;
        this.amount = amount;
        this.currency = null;
        this.fee = fee;
        this.feeCurrency = null;
        this.mcc = null;
        this.vendor = null;
        // Only the last constructor accepts feeCurrency or a rate; all the others leave
        // feeCurrency null and use the default rate of exponent 0, value 1.
        this.rate = new CurrencyRate();
    }

    public FinanceOperation(Map<String, String> data, long amount, long fee) {
        // The map is stored by reference, not copied, so later changes by the caller show through
        // getData.
        this.data = data;
        this.amount = amount;
        this.fee = fee;
        this.currency = null;
        this.mcc = null;
        this.vendor = null;
        this.feeCurrency = null;
        this.rate = new CurrencyRate();
    }

    public FinanceOperation(Map<String, String> data, long amount, long fee, Currency currency) {
        this.data = data;
        this.amount = amount;
        this.fee = fee;
        this.currency = currency;
        this.mcc = null;
        this.vendor = null;
        this.feeCurrency = null;
        this.rate = new CurrencyRate();
    }

    public FinanceOperation(Map<String, String> data, long amount, long fee, Currency currency, String mcc) {
        this.data = data;
        this.amount = amount;
        this.fee = fee;
        this.currency = currency;
        this.mcc = mcc;
        this.vendor = null;
        this.feeCurrency = null;
        this.rate = new CurrencyRate();
    }

    /**
     * This is the only overload that sets mcc and vendor with no data map.
     */
    public FinanceOperation(long amount, long fee, Currency currency, String mcc, String vendor) {
        this.data = null;
        this.amount = amount;
        this.fee = fee;
        this.currency = currency;
        this.mcc = mcc;
        this.vendor = vendor;
        this.feeCurrency = null;
        this.rate = new CurrencyRate();
    }

    public FinanceOperation(Map<String, String> data, long amount, long fee, Currency currency, String mcc, String vendor) {
        this.data = data;
        this.amount = amount;
        this.fee = fee;
        this.currency = currency;
        this.mcc = mcc;
        this.vendor = vendor;
        this.feeCurrency = null;
        this.rate = new CurrencyRate();
    }

    /**
     * Parameter order differs from the other overloads: each currency follows its value (amount
     * then currency, fee then feeCurrency), so the long and Currency arguments interleave.
     */
    public FinanceOperation(Map<String, String> data, long amount, Currency currency, long fee, Currency feeCurrency, CurrencyRate rate, String mcc, String vendor) {
        this.data = data;
        this.amount = amount;
        this.fee = fee;
        this.currency = currency;
        this.mcc = mcc;
        this.vendor = vendor;
        this.feeCurrency = feeCurrency;
        // A null rate is replaced by the default, so callers can pass null and still read a rate.
        this.rate = rate == null ? new CurrencyRate(): rate;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getAmount() {
        return amount;
    }

    public long getFee() {
        return fee;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getMcc() {
        return mcc;
    }

    public String getVendor() {
        return vendor;
    }

    public Currency getFeeCurrency() {
        return feeCurrency;
    }

    public CurrencyRate getRate() {
        return rate;
    }

    /**
     * feeCurrency and rate are not printed.
     */
    @Override
    public String toString() {
        return "FinanceOperation{" +
                "data=" + data +
                ", amount=" + amount +
                ", fee=" + fee +
                ", currency=" + currency +
                ", mcc=" + mcc +
                ", vendor=" + vendor +
                '}';
    }
}
