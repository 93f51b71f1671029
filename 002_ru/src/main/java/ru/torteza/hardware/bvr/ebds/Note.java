/*
 * Holds one note description as an index, an ISO currency code and a value given as base times ten
 * to the exponent; Driver turns that into a nominal with base * 10^exponent. All fields are final,
 * and equals and hashCode cover all four of them, so two notes with the same value but different
 * indexes are separate keys in Driver's map. A null isoCode is allowed: Objects.equals and
 * Objects.hashCode treat it as an ordinary value.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.Objects;

public class Note {
    private final int index;
    private final String isoCode;
    private final int base;
    private final int exponent;

    public Note(int index, String isoCode, int base, int exponent) {
        this.index = index;
        this.isoCode = isoCode;
        this.base = base;
        this.exponent = exponent;
    }

    public int getBase() {
        return base;
    }

    public int getExponent() {
        return exponent;
    }

    public int getIndex() {
        return index;
    }

    public String getIsoCode() {
        return isoCode;
    }

    @Override
    public String toString() {
        return "Note{" + "index=" + index + ", isoCode='" + isoCode + '\'' + ", base=" + base + ", exponent=" + exponent + '}';
    }

    @Override
    public int hashCode() {
        // Starts at 7 and folds each field in with multiplier 31, in the same field order that
        // equals compares them.
        int hash = 7;
        hash = 31 * hash + index;
        hash = 31 * hash + Objects.hashCode(isoCode);
        hash = 31 * hash + base;
        hash = 31 * hash + exponent;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Note.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Note other = (Note) obj;
        if (index != other.index) {
            return false;
        }
        if (!Objects.equals(isoCode, other.isoCode)) {
            return false;
        }
        if (base != other.base) {
            return false;
        }
        if (exponent != other.exponent) {
            return false;
        }
        return true;
    }
}
