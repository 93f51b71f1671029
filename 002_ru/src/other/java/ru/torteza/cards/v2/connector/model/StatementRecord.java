/*
 * Immutable line of an account statement: a date and a sum, optionally with a type, currency,
 * acceptor and lock flag. The two-argument constructor leaves type, currency and acceptor null and
 * lock false, so readers must allow for those nulls.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class StatementRecord {

    private final Date date;
    /**
     * No sign or range check is made on the sum here.
     */
    private final long sum;
    private final String type;
    private final Currency currency;
    private final String acceptor;
    private final boolean lock;

    /**
     * Short form for records that carry only a date and a sum.
     */
    public StatementRecord(Date date, long sum) {
        this.date = date;
        this.sum = sum;
        this.type = null;
        this.currency = null;
        this.acceptor = null;
        this.lock = false;
    }

    /**
     * Full form: every field is stored as given, with no validation.
     */
    public StatementRecord(Date date, long sum, String type, Currency currency,
                           String acceptor, boolean lock) {

        this.date = date;
        this.sum = sum;
        this.type = type;
        this.currency = currency;
        this.acceptor = acceptor;
        this.lock = lock;
    }

    public Date getDate() {
        return date;
    }

    public long getSum() {
        return sum;
    }

    public String getType() {
        return type;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getAcceptor() {
        return acceptor;
    }

    public boolean isLock() {
        return lock;
    }

    @Override
    public String toString() {
        return "StatementRecord{" +
                "date=" + date +
                ", sum=" + sum +
                ", type=" + type +
                ", currency=" + currency +
                ", acceptor=" + acceptor +
                ", lock=" + lock +
                '}';
    }
}
