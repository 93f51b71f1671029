/*
 * Base for money units that carry only a nominal Sum. Equality and hash compare the nominal, and
 * equality holds only between objects of exactly the same class.
 */
package ru.torteza.cash.unit;

import java.io.Serializable;

import ru.torteza.cash.Sum;

public abstract class MoneyUnit implements Serializable {

    static final long serialVersionUID = -8561497515501481827L;

    protected Sum nominal;

    public MoneyUnit(Sum nominal) {
        this.nominal = nominal;
    }

    public Sum getNominal() {
        return nominal;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // Comparing exact classes rather than using instanceof keeps instances of different
        // subclasses unequal, even with the same nominal.
        if (other.getClass() != this.getClass()) {
            return false;
        }

        MoneyUnit unit = (MoneyUnit) other;
        return this.nominal.equals(unit.getNominal());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null nominal contributes 0 to the hash.
        hash = 89 * hash + (this.nominal != null ? this.nominal.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder("MoneyUnit[").append(nominal).append("]")
                .toString();

    }
}
