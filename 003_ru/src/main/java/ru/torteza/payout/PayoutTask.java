/*
 * Pairs one cash dispenser module with the denominations to dispense from it. PayoutProcess takes
 * these from its queue and dispatches them one at a time.
 */
package ru.torteza.payout;

import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cpd.CashDispenser;

final class PayoutTask {
	private final CashDispenser module;
	private final DenominationSet denominations;
	
	public PayoutTask(CashDispenser module, DenominationSet denominations) {
		this.module = module;
		this.denominations = denominations;
	}
	
	public final CashDispenser getModule() {
		return module;
	}
	
	public final DenominationSet getDenominations() {
		return denominations;
	}

}
