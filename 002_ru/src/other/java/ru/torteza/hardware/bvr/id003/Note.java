/*
 * Immutable value object pairing an id with a country and a nominal; its fields are set only in
 * the constructor and have no setters.
 */
package ru.torteza.hardware.bvr.id003;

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
