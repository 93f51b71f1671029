/*
 * Orders denominations by type ascending, then by nominal descending within one type, so with
 * equal types 500 sorts before 100. A null on either side gives -1.
 */
package ru.torteza.payout.alg;

import java.io.Serializable;
import java.util.Comparator;

import ru.torteza.hardware.currency.Denomination;

/**
 * Compare denominations by type and nominal.
 */
class DenominationComparator implements Serializable, Comparator<Denomination> {

    private static final long serialVersionUID = -970797738694976644L;

    @Override
    public int compare(Denomination o1, Denomination o2) {
        if (o2 == null || o1 == null) {
            return -1;
        }
        if (o1.getType() != o2.getType()) return o1.getType() - o2.getType();
        else return o2.getNominal() - o1.getNominal();
    }
}
