/*
 * Describes a payout to run: its requested and confirmed sums, its dispensed totals, and execute,
 * which reports the outcome to a PayoutListener.
 */
package ru.torteza.payout;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.PayoutException;

public interface PayoutSession {
	public Sum getRequested();
	
	public Sum getConfirmed();
		
	public DenominationSet getDenominationTotals();
	
	public Sum getDispensedSum();
	
	public void execute(final PayoutListener listener) throws PayoutException;
}
