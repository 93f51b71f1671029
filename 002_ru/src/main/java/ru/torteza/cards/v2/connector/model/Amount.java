/*
 * Immutable money value tagged with account type, amount type and currency; toString treats the
 * long value as hundredths.
 */
package ru.torteza.cards.v2.connector.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Amount {

    private final AccountType accountType;
    private final AmountType amountType;
    private final Currency currency;
    private final long value;

    public Amount(AccountType accountType, AmountType amountType, Currency currency, long value) {
        this.accountType = accountType;
        this.amountType = amountType;
        this.currency = currency;
        this.value = value;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public AmountType getAmountType() {
        return amountType;
    }

    public Currency getCurrency() {
        return currency;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Divides by 100.00 and prints exactly two fraction digits with a '.' separator and no
        // grouping. For example, value 123456 gives "1234.56" and 5 gives "0.05", whatever decimal
        // separator the default locale uses.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(value/100.00);
    }
}
