/*
 * Immutable value for one bill or coin: an id, a type constant, a positive nominal in minor units
 * and a three-character currency code. The constructor enforces these rules, and equals and
 * hashCode both use all four fields, so denominations that differ only in id are not equal.
 */
package ru.torteza.hardware.currency;

import java.io.Serializable;

/**
 * Value object. Represents a denomination of bill or coin in particular currency
 *
 */
public class Denomination implements Serializable {
    private static final long serialVersionUID = -2809549228195542436L;
    /**
     * Notes sort before coins in DenominationComparator because 0 is less than 1.
     */
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_COIN = 1;

    private final int id;
    private final int type;
    private final int nominal;
    private final String currency;

    public Denomination(int id, int type, int nominal, String currency) {
        // Only the length of the currency code is checked, not its characters; a zero or negative
        // nominal is rejected.
        if (type != TYPE_COIN && type != TYPE_NOTE)
            throw new IllegalArgumentException("Type is wrong");
        if (nominal <= 0)
            throw new IllegalArgumentException("Nominal must be positive");
        if (currency == null)
            throw new NullPointerException("Currency is null");
        if (currency.length() != 3)
            throw new IllegalArgumentException("Wrong currency code: " + currency);
        
        this.id = id;
        this.type = type;
        this.nominal = nominal;
        this.currency = currency;
    }
    
    public int getId() {
        return id;
    }

    /** 
     * cent included 
     */
    public int getNominal() {
        return nominal;
    }

    public String getCurrency() {
        return currency;
    }


    /**
     * Case-sensitive exact comparison; a null argument yields false.
     */
    public boolean isCurrencyMatch(String currency) {
        return this.currency.equals(currency);
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Denomination{" + "id=" + id + ", type=" + (type == TYPE_NOTE ? "NOTE" : "COIN") + ", nominal=" + nominal + ", currency=" + currency + '}';
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects hash alike.
        int hash = 3;
        hash = 43 * hash + this.id;
        hash = 43 * hash + this.type;
        hash = 43 * hash + this.nominal;
        hash = 43 * hash + (this.currency != null ? this.currency.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Denomination other = (Denomination) obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (this.nominal != other.nominal) {
            return false;
        }
        if ((this.currency == null) ? (other.currency != null) : !this.currency.equals(other.currency)) {
            return false;
        }
        return true;
    }
}
