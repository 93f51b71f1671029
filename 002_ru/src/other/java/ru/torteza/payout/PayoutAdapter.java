/*
 * Turns the callbacks of a single-module payout into PayoutListener calls: progress passes
 * straight through, and each end state is reported as a PayoutResult with the requested and
 * confirmed sums.
 */
package ru.torteza.payout;

import java.util.HashMap;
import java.util.List;

import ru.torteza.hardware.currency.Sum;
import ru.torteza.hdw.dev.cashdisp.OperationDispenseResult;
import ru.torteza.hdw.dev.cashdisp.OperationListener;

class PayoutAdapter implements OperationListener {

    private final Sum requested;
    private final Sum confirmed;
    private final PayoutListener listener;

    /**
     * Confirmed is not checked here, but a null confirmed sum makes PayoutResult throw when any
     * end state is reported.
     */
    public PayoutAdapter(Sum requested, Sum confirmed, PayoutListener listener) {
        if (requested == null) {
            throw new NullPointerException("Sum is null");
        }
        if (listener == null) {
            throw new NullPointerException("PayoutListener is null");
        }
        this.requested = requested;
        this.confirmed = confirmed;
        this.listener = listener;
    }

    @Override
    public void onProgress(List<Sum> sums) {
        listener.onProgress(sums);
    }

    /**
     * A prepare error reports an empty dispense result; an error reports an empty one built with
     * the second argument true.
     */
    @Override
    public void onPrepareError() {
        listener.onResult(new PayoutResult(requested, confirmed, new OperationDispenseResult(new HashMap<>())));
    }

    @Override
    public void onError() {
        listener.onResult(new PayoutResult(requested, confirmed, new OperationDispenseResult(new HashMap<>(), true)));
    }

    @Override
    public void onResult(OperationDispenseResult counts) {
        listener.onResult(new PayoutResult(requested, confirmed, counts));
    }
}
