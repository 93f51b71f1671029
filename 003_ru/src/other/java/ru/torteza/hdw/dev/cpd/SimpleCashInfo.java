/*
 * Collects accepted denominations in a set ordered by DenominationComparator and adds each one's
 * currency to a currency set as it goes. Queries return unmodifiable views, or for
 * getDenominations a freshly filtered sorted copy, so callers cannot change the stored sets
 * through them.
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

/**
 * Простое описание поддерживаемых купюр и валют.
 * 
 *
 */
public final class SimpleCashInfo implements CashInfo2 {

	private Set<String> currencies = new HashSet<>();
	private SortedSet<Denomination> denominations = new TreeSet<>(new DenominationComparator());

	@Override
	public final String getDefaultCurrency() {
		// HashSet has no defined order, so with several currencies the default is whichever the
		// iterator yields first; with none, "UNK" is returned.
		if (!currencies.isEmpty()) {
			return currencies.iterator().next();
		}

		return "UNK";
	}

	@Override
	public final Set<String> getCurrencies() {
		return Collections.unmodifiableSet(currencies);
	}

	@Override
	public final boolean supportsCurrency(String currency) {
		return currencies.contains(currency);
	}

	@Override
	public final SortedSet<Denomination> getAllDenominations() {
		return Collections.unmodifiableSortedSet(denominations);
	}

	@Override
	public final SortedSet<Denomination> getDenominations(String currency) {
		if (currency == null) {
			throw new IllegalArgumentException("Currency is null");
		}

		// Walks all denominations and keeps those whose isCurrencyMatch accepts the code, in the
		// same comparator order.
		SortedSet<Denomination> res = new TreeSet<>(new DenominationComparator());

		for (Denomination denomination : denominations) {
			if (denomination.isCurrencyMatch(currency)) {
				res.add(denomination);
			}
		}

		return Collections.unmodifiableSortedSet(res);
	}

	/**
	 * Skips null and blank codes; a code is stored untrimmed.
	 */
	private void addCurrency(String currency) {
		if (currency != null && !currency.trim().isEmpty()) {
			currencies.add(currency);
		}
	}

	public final void addDenomination(Denomination den) {
		// Null entries are ignored; a denomination the comparator finds equal to one already held
		// is not added twice.
		if (den != null) {
			denominations.add(den);
			currencies.add(den.getCurrency());
		}
	}

	/**
	 * A null collection throws when the loop starts; null elements are skipped by addDenomination.
	 */
	public final void addDenominations(Collection<Denomination> dens) {
		for (Denomination den : dens) {
			addDenomination(den);
		}
	}

	@Override
	public final String toString() {
		return "SimpleCashInfo{" + "currencies=" + currencies + ", denominations=" + denominations
				+ '}';
	}
}
