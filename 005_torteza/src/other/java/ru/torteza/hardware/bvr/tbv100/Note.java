/*
 * Immutable value that ties a device note id to a country code and a nominal. Driver.buildTable
 * maps each id to a Denomination whose amount is the nominal times 100.
 */
package ru.torteza.hardware.bvr.tbv100;

public class Note {
    private final int id;
    private final int country;
    private final int nominal;

    public Note(int id, int country, int nominal) {
        this.id = id;
        this.country = country;
        this.nominal = nominal;
    }

    public int getId() {
        return id;
    }

    public int getCountry() {
        return country;
    }

    public int getNominal() {
        return nominal;
    }

    @Override
    public String toString() {
        return "Note{" +
                "id=" + id +
                ", country=" + country +
                ", nominal=" + nominal +
                '}';
    }
}
