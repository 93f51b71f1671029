/*
 * Serializable profile of a currency: id, name, currency code, an array of CashUnitGroup entries
 * and a bit set of flags. Setters store values unchecked, and hasFlag tests the bits.
 */
package ru.torteza.cash.unit;

import java.io.Serializable;
import java.util.Arrays;

public class CashUnitProfile implements Serializable {

    private static final long serialVersionUID = 5587199852230760758L;

    /**
     * Each flag is a separate bit, so they combine with OR; for example 0x01 | 0x04 = 5 means
     * notes are accepted and the time restriction applies.
     */
    public static final short FLAG_ACCEPT_NOTES             = 0x01;
    public static final short FLAG_ACCEPT_COINS             = 0x02;
    public static final short FLAG_USE_TIME_RESTRICTION     = 0x04;



    private short id;
    private String name;
    private String currency;
    private CashUnitGroup[] cashUnitGroups;
    private short flags;

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public CashUnitGroup[] getCashUnitGroups() {
        return cashUnitGroups;
    }

    /**
     * The array is kept by reference, so the caller and getCashUnitGroups share the same elements.
     */
    public void setCashUnitGroups(CashUnitGroup[] cashUnitGroups) {
        this.cashUnitGroups = cashUnitGroups;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    /**
     * True if any bit of flag is also set in flags; with flags = 5, hasFlag(0x03) is true through
     * the notes bit, and hasFlag(0) is always false.
     */
    public boolean hasFlag(short flag){
        return (this.flags & flag) != 0;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array instead of throwing.
        return "CashUnitProfile{" +
                "id=" + id +
                ", name=" + name +
                ", currency=" + currency +
                ", cashUnitGroups=" + Arrays.toString(cashUnitGroups) +
                ", flags=" + flags +
                '}';
    }
}
