/*
 * Orders denominations by currency code, then notes (0) before coins (1), then by ascending
 * nominal. The id is ignored, so denominations differing only by id compare as equal.
 */
package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Comparator;

public class DenominationComparator implements Comparator<Denomination>,
		Serializable {

	private static final long serialVersionUID = -6274537692211398651L;

	@Override
	public int compare(Denomination o1, Denomination o2) {
		if (o2 == null || o1 == null) {
			return -1;
		}
		int cur = o1.getCurrency().compareTo(o2.getCurrency());
		if (cur != 0) {
			return cur;
		}
		if (o1.getType() != o2.getType()) {
			return o1.getType() - o2.getType();
		}
		return o1.getNominal() - o2.getNominal();
	}

}
