/*
 * Enumerates account kinds, each tagged with a numeric code in steps of ten; the code can be read
 * as a byte or as a two-digit string, and valueOf(byte) maps a code back to its constant.
 */
package ru.torteza.cards.v2.connector.model;

public enum AccountType {

    NotSpecified(0),

    SavingsAccount(10),

    CheckingAccount(20),

    CreditCardAccount(30),

    UniversalAccount(40),

    LoansAccount(50),

    EnvelopeAccount(60),

    EscrowAccount(70),

    MoneyMarketAccount(80),

    LoyaltyAccount(90);


    private final byte code;

    /**
     * The int is narrowed to a byte; every listed code, up to 90, fits below 127.
     */
    private AccountType(int cd) {
        code = (byte) cd;
    }

    public final byte getCode() {
        return code;
    }

    /**
     * Zero-pads to two digits: NotSpecified gives 00 and SavingsAccount gives 10.
     */
    public final String getStringCode() {
        return String.format("%02d", code);
    }

    /**
     * Overloads the generated valueOf(String); the linear scan returns null, not an exception, for
     * an unlisted code such as 15.
     */
    public static AccountType valueOf(byte c) {
        for (AccountType t : values())
            if (t.getCode() == c)
                return t;

        return null;
    }

    @Override
    public final String toString() {
        return name() + String.format("(%02d)", code);
    }
}
