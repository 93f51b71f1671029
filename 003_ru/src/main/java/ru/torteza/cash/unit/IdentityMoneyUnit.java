/*
 * Money unit identified by an integer id: equality and hash depend only on the id, while ordering
 * depends only on the nominal.
 */
package ru.torteza.cash.unit;

import ru.torteza.cash.Sum;

public class IdentityMoneyUnit extends MoneyUnit implements Comparable<IdentityMoneyUnit> {

    protected int id;

    public IdentityMoneyUnit(int id, Sum nominal) {
        super(nominal);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof IdentityMoneyUnit)) {
            return false;
        }

        IdentityMoneyUnit oth = (IdentityMoneyUnit) other;
        if (this.id == oth.id) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only id, matching equals: id 3 gives 41*5+3 = 208.
        int hash = 5;
        hash = 41 * hash + this.id;
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder("IdentityMoneyUnit[")
                .append(id).append(",").append(nominal).append("]")
                .toString();
    }

    @Override
    public int compareTo(IdentityMoneyUnit o) {
        return getNominal().compareTo(o.getNominal());
    }
}
