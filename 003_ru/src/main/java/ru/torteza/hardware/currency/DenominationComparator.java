/*
 * Orders denominations by currency code, then by type (notes before coins), then by ascending
 * nominal.
 */
package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Provides natural ordering for {@link Denomination} collection
 *
 */
public class DenominationComparator implements Serializable, Comparator<Denomination> {
    private static final long serialVersionUID = -6274537692211398651L;

    @Override
    public int compare(Denomination o1, Denomination o2) {
        // If either argument is null, the result is -1.
        if(o2 == null || o1 == null) return -1;
        
        int cur;
        if((cur = o1.getCurrency().compareTo(o2.getCurrency())) != 0)
            return cur;
        else if(o1.getType() != o2.getType())
            return o1.getType() - o2.getType();
        else
            return o1.getNominal() - o2.getNominal();
    }
    
    
}
