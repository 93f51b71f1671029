package ru.torteza.hdw.dev.cpd;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.ralriro.currency.Denomination;
import ru.ralriro.currency.DenominationComparator;

/**
 * Currencies are derived only from added denominations; no currency can be added on its own.
 */
public class SimpleCashInfo implements CashInInfo
{
    private Set<String> currencies = new HashSet<String>();
    /**
     * Denominations that the comparator treats as equal are stored once.
     */
    private SortedSet<Denomination> denominations =
            new TreeSet<Denomination>(new DenominationComparator());

    @Override
    public Set<String> getCurrencies()
    {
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

    public void addDenomination(Denomination denom)
    {
        // A null denomination is ignored. A null collection passed to addDenominations throws
        // NullPointerException.
        if (denom != null) {
            denominations.add(denom);
            currencies.add(denom.getNominal().getCurrency());
        }
    }
    
    public void addDenominations(Collection<Denomination> denoms)
    {
    	for (Denomination denom : denoms) {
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
