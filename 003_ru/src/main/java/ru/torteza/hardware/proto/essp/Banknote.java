/*
 * A banknote value made of an int nominal and a country string, with equality, hashing and text
 * output all based on these two fields.
 */
package ru.torteza.hardware.proto.essp;

public final class Banknote {

    private final int nominal;
    private String country;

    /**
     * Leaves country null, so getCountry returns null for notes built this way; equals and
     * hashCode both accept a null country.
     */
    private Banknote(final int nominalImage) {
        this.nominal = nominalImage;
    }

    public Banknote(final int nominalImage, final String country) {
        this.nominal = nominalImage;
        this.country = country;
    }

    /**
     * @return the country
     */
    public final String getCountry() {
        return country;
    }

    /**
     * @return the nominal
     */
    public final int getNominal() {
        return nominal;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so comparing classes accepts only another Banknote.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Banknote other = (Banknote) obj;
        if (this.nominal != other.nominal) {
            return false;
        }
        // Two null countries count as equal; a null and a non-null country never do.
        if (this.country == null ? other.country != null : !this.country.equals(other.country)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 5;
        // Example: nominal 10 with a null country gives 5*83+10 = 425, then 425*83+0 = 35275.
        hash = 83 * hash + this.nominal;
        hash = 83 * hash + (this.country != null ? this.country.hashCode() : 0);
        return hash;
    }

    @Override
    public final String toString() {
        return "Banknote{" + "nominal=" + nominal + ", country=" + country + '}';
    }
}
