/*
 * Immutable record of one bill-table entry, as built by readBillTable: its slot in the table, a
 * three-character currency code and the face value.
 */
package ru.torteza.hardware.bvr.ccnet;

final class BillType {
    /**
     * Slot index of the entry in the device's 24-entry bill table, 0 to 23.
     */
    private final int id;
    private final String currency;
    private final int nominal;

    public BillType(int id, String currency, int nominal) {
        this.id = id;
        this.currency = currency;
        this.nominal = nominal;
    }

    public final String getCurrency() {
        return currency;
    }

    public final int getNominal() {
        return nominal;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final String toString() {
        return "BillType{" +
                "id=" + id +
                ", currency='" + currency + '\'' +
                ", nominal=" + nominal +
                '}';
    }
}
