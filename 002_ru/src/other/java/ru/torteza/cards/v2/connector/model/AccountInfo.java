/*
 * Immutable triple of account type, currency and account number, with a toString that prints all
 * three; the number is a String kept exactly as passed.
 */
package ru.torteza.cards.v2.connector.model;

public class AccountInfo {

    private final AccountType type;
    private final Currency    currency;
    private final String      number;

    public AccountInfo(AccountType type, Currency currency, String number) {
        this.type = type;
        this.currency = currency;
        this.number = number;
    }

    public AccountType getType() {
        return type;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "type=" + type +
                ", currency=" + currency +
                ", number=" + number +
                '}';
    }
}
