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
		// Smaller capacity sorts first; equal capacities are told apart by identity, so the set
		// keeps two devices of the same capacity.
		int res = o1.getCapacity() - o2.getCapacity();
		return res != 0 ? res : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
	}
	
}
