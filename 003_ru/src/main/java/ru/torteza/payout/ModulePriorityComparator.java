package ru.torteza.payout;

import java.util.Comparator;

import ru.torteza.hdw.dev.cpd.CashDispenser;

/**
 * Orders modules by ascending capacity.
 */
final class ModulePriorityComparator implements Comparator<CashDispenser> {

	@Override
	public final int compare(CashDispenser o1, CashDispenser o2) {
		return comparePriority(o1, o2);
	}
	
	private static int comparePriority(CashDispenser o1, CashDispenser o2) {
		// Smaller capacity sorts first, and equal capacities compare as 0.
		return o1.getCapacity() - o2.getCapacity();
	}
	
}
