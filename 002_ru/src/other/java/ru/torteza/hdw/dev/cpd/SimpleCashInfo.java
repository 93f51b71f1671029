/*
 * Collects currency codes and denominations as they are added and answers CashInfo queries from
 * them. Adding a denomination also records its currency. Denominations are kept sorted by
 * DenominationComparator, and readers get unmodifiable views or filtered copies.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;

public class SimpleCashInfo implements CashInfo
{

    private Set<String> currencies = new HashSet<>();
    private SortedSet<Denomination> denominations = new TreeSet<>(new DenominationComparator());

    @Override
    public String getMainCurrency()
    {
        // HashSet iteration order is unspecified, so with several currencies any one of them may
        // come back; an empty set yields "UNK".
        return !currencies.isEmpty() ? currencies.iterator().next() : "UNK";
    }

    @Override
    public Set<String> getCurrencies()
    {
        // Read-only view: it reflects later add calls but cannot be changed by the caller.
        return Collections.unmodifiableSet(currencies);
    }

    @Override
    public boolean isSupportCurrency(String currency)
    {
        return currencies.contains(currency);
    }

    @Override
    public SortedSet<Denomination> getDenominations()
    {
        return Collections.unmodifiableSortedSet(denominations);
    }

    @Override
    public SortedSet<Denomination> getDenominations(String currency)
    {
        if (currency == null) {
            throw new IllegalArgumentException("Currency is null");
        }

        // Builds a fresh sorted copy holding only the denominations that isCurrencyMatch accepts
        // for the code.
        SortedSet<Denomination> res = new TreeSet<>(new DenominationComparator());
        for (Denomination d : denominations) {
            if (d.isCurrencyMatch(currency)) {
                res.add(d);
            }
        }
        return Collections.unmodifiableSortedSet(res);
    }

    public void add(String currency)
    {
        // Null or blank codes are silently ignored, and duplicates collapse in the set.
        if (currency == null || currency.trim().isEmpty()) {
            return;
        }
        currencies.add(currency);
    }

    public void add(Denomination den)
    {
        if (den == null) {
            return;
        }
        denominations.add(den);
        currencies.add(den.getCurrency());
    }

    public void add(Collection<Denomination> dens)
    {
        // A null collection throws NullPointerException; null elements are skipped by add.
        for (Denomination den : dens) {
            add(den);
        }
    }

    @Override
    public String toString()
    {
        return "SimpleCashInfo{" + "currencies=" + currencies + ", denominations=" + denominations + '}';
    }

}
