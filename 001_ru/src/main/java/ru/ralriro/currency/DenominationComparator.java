package ru.ralriro.currency;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders denominations by currency code, then notes before coins, then by ascending nominal.
 */
public class DenominationComparator implements Serializable, Comparator<Denomination> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Denomination o1, Denomination o2) {
        int cur = o1.getNominal().getCurrency().compareTo(o2.getNominal().getCurrency());
        if (cur != 0) return cur;
        if (o1.isCoin() != o2.isCoin()) return o1.isCoin() ? 1 : -1;
        return Long.compare(o1.getNominal().getValue(), o2.getNominal().getValue());
    }
}
