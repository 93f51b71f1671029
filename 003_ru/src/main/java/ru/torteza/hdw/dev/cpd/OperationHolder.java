/*
 * Holds one operation or listener, whichever the chosen constructor received; the other three
 * fields stay null.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.acceptor.CashInOperation;
import ru.torteza.hdw.dev.acceptor.Marker;
import ru.torteza.hdw.dev.cashdisp.EmptyListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;

public final class OperationHolder {
	
	/**
	 * Each constructor sets exactly one of these four fields, and no shown code assigns them
	 * afterwards.
	 */
	private CashInOperation cashInOperation;
	private PayoutBySetOperation payoutOperation;
	private Marker cashRetrieveOperation;
	private EmptyListener listener;
	
	
	public OperationHolder(CashInOperation cashInOperation) {
		this.cashInOperation = cashInOperation;
	}
	
	public OperationHolder(PayoutBySetOperation payoutBySetOperation) {
		this.payoutOperation = payoutBySetOperation;
	}

	private OperationHolder(EmptyListener listener) {
		this.listener = listener;
	}

	private OperationHolder(Marker cashRetrieveOperation) {
		this.cashRetrieveOperation = cashRetrieveOperation;
	}

	/**
	 * Each getter returns null for any field its constructor did not set.
	 */
	private CashInOperation getCashInOperation() {
		return cashInOperation;
	}

	private PayoutBySetOperation getPayoutOperation() {
		return payoutOperation;
	}

	private EmptyListener getListener() {
		return listener;
	}

	private Marker getCashRetrieveOperation() {
		return cashRetrieveOperation;
	}
	

}
