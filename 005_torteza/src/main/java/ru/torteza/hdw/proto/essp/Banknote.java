/*
 * Identifies a note or coin by nominal and an optional country, with value equality so instances
 * can serve as keys in hashed collections.
 */
package ru.torteza.hdw.proto.essp;

public class Banknote {
    private final int nominal;
    private final String country;

    public Banknote(int nominal) {
        this.nominal = nominal;
        this.country = null;
    }

    public Banknote(int nominal, String country) {
        this.nominal = nominal;
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public int getNominal() {
        return nominal;
    }

    @Override
    public String toString() {
        return "Banknote{" + "nominal=" + nominal + ", country=" + country + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a Banknote.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Banknote other = (Banknote) obj;
        if (this.nominal != other.nominal) {
            return false;
        }
        // A null country matches only another null country.
        if (this.country == null) {
            return other.country == null;
        }
        return this.country.equals(other.country);
    }

    @Override
    public int hashCode() {
        // Example: nominal 100 with a null country gives 83*(83*5+100) = 83*515 = 42745.
        int hash = 5;
        hash = 83 * hash + this.nominal;
        hash = 83 * hash + (this.country != null ? this.country.hashCode() : 0);
        return hash;
    }
}
