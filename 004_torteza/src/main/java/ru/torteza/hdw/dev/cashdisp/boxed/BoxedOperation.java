package ru.torteza.hdw.dev.cashdisp.boxed;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.dev.cashdisp.OperationListener;

/**
 * A payout waiting in a boxed dispenser's queue: the operation type, the requested count of each
 * denomination, the currency and the listener that gets the result.
 */
public class BoxedOperation {

    private final int type;
    private final Map<Denomination, Integer> counts;
    private final String currency;
    private final OperationListener listener;

    public BoxedOperation(int type, Map<Denomination, Integer> counts, String currency, OperationListener listener) {
        this.type = type;
        this.counts = counts;
        this.currency = currency;
        this.listener = listener;
    }

    public Map<Denomination, Integer> getCounts() {
        return counts;
    }

    public OperationListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "BoxedOperation{type=" + type + ", counts=" + counts + ", currency=" + currency + '}';
    }
}
