/*
 * Immutable entry of the validator's bill table, built by Api.billTable from one slot: the slot
 * index as id, three currency characters and the nominal already scaled by its exponent.
 */
package ru.torteza.hardware.bvr.ccnet;

class BillType {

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

    @Override
    public String toString() {
        return "BillType{" + "id=" + id + ", currency='" + currency + '\'' + ", nominal=" + nominal + '}';
    }
}
