/*
 * Holds the outcome of a payout: the requested and confirmed sums plus each dispense operation
 * result. Denomination totals are summed across all operations once, in the constructor, and the
 * queries answer from those totals or from the per-operation list.
 */
package ru.torteza.payout;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.storage.cash.BoxId;

public class PayoutResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Sum requested;
	private final Sum confirmed;
	private final List<OperationDispenseResult> payout;
	private final DenominationSet totals;
	
	public PayoutResult(Sum requested, Sum confirmed, OperationDispenseResult payout) {
		this(requested, confirmed, Collections.singletonList(payout));
	}
	
	public PayoutResult(Sum requested, Sum confirmed, List<OperationDispenseResult> payout) {
		if (requested == null)
			throw new NullPointerException("Requested is null");
		if (confirmed == null)
			throw new NullPointerException("Confirmed is null");
		if (payout == null)
			throw new NullPointerException("Payout is null");
		this.requested = requested;
		this.confirmed = confirmed;
		this.payout = payout;
		this.totals = new DenominationSet();
		// The totals are computed only here, so changes made to the passed list afterwards are not
		// reflected in them.
		for (OperationDispenseResult opr : payout) {
			this.totals.add(opr.getTotals());
		}
	}
	
	public boolean hasAmbiguity() {
		for (OperationDispenseResult opr : payout) {
			if (opr.isAmbiguity()) {
				return true;
			}
		}
		return false;
	}
	
	public Sum getRequestedSum() {
		return this.requested;
	}
	
	public Sum getConfirmedSum() {
		return this.confirmed;
	}
	
	public Sum getDispencedSum() {
		return this.totals.getTotal(requested.getCurrency());
	}
	
	public boolean isTotalPayout() {
		List<Sum> res;
		// This is true only when the totals hold exactly one sum and it equals the confirmed sum.
		// For example, confirmed 500 with a single total of 500 gives true, while a second
		// currency in the totals gives false.
		if ((res = totals.getTotals()).size() == 1 && confirmed.equals(res.get(0)))
			return true;
		return false;
	}
	
	public  List<OperationDispenseResult> getPayout() {
		return payout;
	}
	
	public Map<BoxId, DenominationSet> getPayoutByBoxes() {
		Map<BoxId, DenominationSet> res = new TreeMap<>();
		for (OperationDispenseResult odr : payout) {
			// putAll merges the operations' per-box maps. When two operations report the same box,
			// the later set replaces the earlier one rather than being added to it.
			res.putAll(odr.getDispensed());
		}
		return res;
	}
	
	public DenominationSet getTotals() {
		return totals;
	}

	@Override 
	public String toString() {
		return "PayoutResult{requested=" + requested + 
			", confirmed=" + confirmed + 
			", payout=" + payout + 
			", totals=" + totals +
			'}';
	}
}
