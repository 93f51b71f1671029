/*
 * Immutable value for one note type read from the device: a slot index, a currency ISO code, and a
 * value stored as a base and a power-of-ten exponent, which EbdsDevice turns into base ×
 * 10^exponent. Equality and hashing use all four fields, so two notes match only when index, code,
 * base and exponent all agree. EbdsDevice relies on this when it keys its denomination map by
 * BillNote.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.Objects;

public final class BillNote {
    private final int index;
    private final String isoCode;
    private final int base;
    private final int exponent;

    public BillNote(int index, String isoCode, int base, int exponent) {
        this.index = index;
        this.isoCode = isoCode;
        this.base = base;
        this.exponent = exponent;
    }

    public final int getBase() {
        return this.base;
    }

    public final int getExponent() {
        return this.exponent;
    }

    private int getIndex() {
        return this.index;
    }

    public final String getIsoCode() {
        return this.isoCode;
    }

    @Override
    public final String toString() {
        return "Note{index=" + this.index + ", isoCode='" + this.isoCode + '\'' + ", base=" + this.base + ", exponent=" + this.exponent + '}';
    }

    @Override
    public final int hashCode() {
        // The hash starts at 7 and multiplies by 31 at each step over the same four fields that
        // equals compares, so equal notes hash alike; a null isoCode contributes 0.
        int hash = 7;
        hash = 31 * hash + this.index;
        hash = 31 * hash + Objects.hashCode(this.isoCode);
        hash = 31 * hash + this.base;
        hash = 31 * hash + this.exponent;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            BillNote other = (BillNote) obj;
            if (this.index != other.index) {
                return false;
            } else if (!Objects.equals(this.isoCode, other.isoCode)) {
                return false;
            } else if (this.base != other.base) {
                return false;
            } else {
                return this.exponent == other.exponent;
            }
        }
    }
}
