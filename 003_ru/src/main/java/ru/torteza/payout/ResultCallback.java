/*
 * Turns the events of one dispense operation into a single PayoutResult for a PayoutListener.
 * onResult wraps the reported counts. onBegin and onEnd each report an empty per-box map, with
 * onEnd also setting the extra flag to true.
 */
package ru.torteza.payout;

import java.util.HashMap;
import java.util.List;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.OperationListener;
import ru.torteza.storage.cash.BoxId;

final class ResultCallback implements OperationListener {
	private final Sum requested;
	private final Sum confirmed;
	
	private final PayoutListener listener;
	
	
	public ResultCallback(final Sum requested, final Sum confirmed, final PayoutListener listener) {
		if (requested == null)
			throw new NullPointerException("Sum is null");
		if (listener == null)
			throw new NullPointerException("PayoutListener is null");
		this.requested = requested;
		// confirmed is not checked here, but PayoutResult throws NullPointerException for a null
		// confirmed sum when an event builds the result.
		this.confirmed = confirmed;
		this.listener = listener;
	}

	@Override
	public final void onSums(List<Sum> sums){
            // Progress updates are ignored
	}

	@Override
	public final void onBegin() {
		this.listener.onResult(new PayoutResult(requested, confirmed, new OperationDispenseResult(new HashMap<BoxId, DenominationSet>())));
	}

	@Override
	public final void onEnd() {
		this.listener.onResult(new PayoutResult(requested, confirmed, new OperationDispenseResult(new HashMap<BoxId, DenominationSet>(), true)));
	}

	@Override
	public final void onResult(OperationDispenseResult counts) {
		this.listener.onResult(new PayoutResult(requested, confirmed, counts));
	}

}
