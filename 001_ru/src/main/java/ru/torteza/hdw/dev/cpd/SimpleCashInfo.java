/*
 * Mutable description of what a cash-in module accepts, holding two denomination sets of different
 * types side by side. The ru.ralriro denominations are reported by getDenominations(). The
 * hardware denominations are reported by getAllDenominations and the per-currency query. Adding to
 * either set also records the note's currency, so getCurrencies, supportsCurrency and
 * getDefaultCurrency cover both.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.DenominationComparator;

public class SimpleCashInfo implements CashInInfo
{
    private Set<String> currencies = new HashSet<String>();
    private SortedSet<Denomination> denominations =
            new TreeSet<Denomination>(new DenominationComparator());
    /**
     * The kiosk acceptor drivers' denominations, in their own form and order.
     */
    private SortedSet<ru.torteza.hardware.currency.Denomination> allDenominations =
            new TreeSet<>(new ru.torteza.hardware.currency.DenominationComparator());

    /**
     * The first currency the set yields; "UNK" while none is known.
     */
    @Override
    public String getDefaultCurrency()
    {
        // With several currencies, the pick follows HashSet iteration order, not the order in
        // which they were added.
        return currencies.isEmpty() ? "UNK" : currencies.iterator().next();
    }

    @Override
    public Set<String> getCurrencies()
    {
        // The getters return read-only views, so denominations added later still show through a
        // view taken earlier.
        return Collections.unmodifiableSet(currencies);
    }

    @Override
    public boolean supportsCurrency(String currency)
    {
        return currencies.contains(currency);
    }

    @Override
    public SortedSet<Denomination> getDenominations()
    {
        return Collections.unmodifiableSortedSet(denominations);
    }

    @Override
    public SortedSet<ru.torteza.hardware.currency.Denomination> getAllDenominations()
    {
        return Collections.unmodifiableSortedSet(allDenominations);
    }

    @Override
    public SortedSet<ru.torteza.hardware.currency.Denomination> getDenominations(String currency)
    {
        if (currency == null) {
            throw new IllegalArgumentException("Currency is null");
        }
        SortedSet<ru.torteza.hardware.currency.Denomination> res =
                new TreeSet<>(new ru.torteza.hardware.currency.DenominationComparator());
        // Only allDenominations is searched, so notes added through the ru.ralriro overload never
        // appear here; the result is a fresh copy that later adds do not change.
        for (ru.torteza.hardware.currency.Denomination denom : allDenominations) {
            if (denom.isCurrencyMatch(currency)) {
                res.add(denom);
            }
        }
        return Collections.unmodifiableSortedSet(res);
    }

    public void addDenomination(ru.torteza.hardware.currency.Denomination denom)
    {
        // Null is ignored; a note the comparator treats as equal to one already present is not
        // added again, though its currency is still recorded.
        if (denom != null) {
            allDenominations.add(denom);
            currencies.add(denom.getCurrency());
        }
    }

    public void addDenomination(Denomination denom)
    {
        if (denom != null) {
            denominations.add(denom);
            currencies.add(denom.getNominal().getCurrency());
        }
    }
    
    public void addDenominations(Collection<ru.torteza.hardware.currency.Denomination> denoms)
    {
    	for (ru.torteza.hardware.currency.Denomination denom : denoms) {
    		addDenomination(denom);
    	}
	}

    @Override
    public String toString()
    {
        return "SimpleCashInfo{" +
                "currencies=" + currencies +
                ", denominations=" + denominations +
                '}';
    }
}
