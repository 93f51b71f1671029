/*
 * Immutable record of a note's id, country and nominal value, all set once in the constructor.
 */
package ru.torteza.hardware.bvr.id003;

public final class Note {

    private final int id;
    private final int country;
    private final int nominal;

    public Note(int id, int country, int nominal) {
        this.id = id;
        this.country = country;
        this.nominal = nominal;
    }

    public final int getId() {
        return id;
    }

    /**
     * Country has no public getter, so outside the class it is visible only through toString.
     */
    private int getCountry() {
        return country;
    }

    public final int getNominal() {
        return nominal;
    }

    @Override
    public final String toString() {
        return "Note{" +
                "id=" + id +
                ", country=" + country +
                ", nominal=" + nominal +
                '}';
    }
}
