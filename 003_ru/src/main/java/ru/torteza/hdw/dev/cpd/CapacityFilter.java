/*
 * Accepts a box for a denomination only while the box's count of that denomination is below one
 * fixed capacity.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

/**
 * Класс-фильтр ячеек по предельной емкости.
 * 
 *
 */
public final class CapacityFilter implements BoxFilter {

	private final int capacity;

	private CapacityFilter(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public final boolean accepts(Denomination denomination, Box box) {
		// Strict less-than: with capacity 100, a count of 99 is accepted and 100 is not.
		if (box.getCountsEx().getCount(denomination) < capacity) {
			return true;
		}

		return false;
	}

}
