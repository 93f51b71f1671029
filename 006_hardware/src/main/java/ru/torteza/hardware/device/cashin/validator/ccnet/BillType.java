/*
 * Immutable holder pairing a device bill code with a currency string and a nominal. getCode
 * returns the same id as getId, and getValue the same nominal as getNominal, so both naming styles
 * read one field.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * data object
 *
 */
public class BillType {
    private final int id;
    private final String currency;
    private final int nominal;

    public BillType(int id, String currency, int nominal) {
        this.id = id;
        this.currency = currency;
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }
    public int getNominal() {
        return nominal;
    }
    public int getId() {
        return id;
    }

    public int getCode() {
        return id;
    }

    public int getValue() {
        return nominal;
    }

    @Override
    public String toString() {
        return "BillType[id=" + id + ",curr=" + currency + ",nominal=" + nominal + "]";
    }
}
