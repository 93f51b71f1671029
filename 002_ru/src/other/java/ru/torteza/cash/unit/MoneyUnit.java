/*
 * Abstract serializable base holding a nominal Sum. Two units are equal only when they have the
 * same runtime class and equal nominals, and hashCode uses only the nominal.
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

    public Sum getNominal(){
        return nominal;
    }    

    @Override
    public boolean equals(Object other){

        if (this == other) {
            return true;
        }

        if ((other == null)) {
            return false;
        }

        // Compares exact classes rather than using instanceof, so units of two different
        // subclasses are never equal, even with the same nominal.
        if (other.getClass() != this.getClass()) {
            return false;
        }

        MoneyUnit unit = (MoneyUnit)other;

        // Requires a non-null nominal on this object; hashCode, in contrast, maps a null nominal
        // to 0.
        return this.nominal.equals(unit.getNominal());

    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With a null nominal the result is 89 * 7 = 623.
        hash = 89 * hash + (this.nominal != null ? this.nominal.hashCode() : 0);
        return hash;
    }
    
    @Override
    public String toString(){
        return "MoneyUnit["+nominal+']';
    }

}
