/*
 * Request to pay out an exact set of denominations and report to an OperationListener.
 * Construction rejects a null set, a null listener and an empty set, so every instance holds a
 * non-empty set and a listener. The public constructor fixes the token to "n/a".
 */
package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.hardware.currency.set.DenominationSet;

public final class PayoutBySetOperation {

    private final DenominationSet counts;

    private final OperationListener listener;

    /**
     * Read only by toString and the private getter.
     */
    private final String token;

    public PayoutBySetOperation(DenominationSet counts, OperationListener listener) {
        this(counts, listener, "n/a");
    }

    private PayoutBySetOperation(DenominationSet counts, OperationListener listener, String token) {
        if (counts == null) {
            throw new NullPointerException("Counts is null");
        }
        if (listener == null) {
            throw new NullPointerException("OperationListener is null");
        }
        // Checked after the null check, so isEmpty is never called on null.
        if (counts.isEmpty()) {
            throw new IllegalArgumentException("Counts must be set");
        }
        this.counts = counts;
        this.listener = listener;
        this.token = token;
    }

    public final DenominationSet getCounts() {
        return counts;
    }

    public final OperationListener getListener() {
        return listener;
    }

    private String getToken() {
        return token;
    }

    @Override
    public final String toString() {
        return "PayoutBySetOperation{" +
                "counts=" + counts +
                ", listener=" + listener +
                ", token='" + token + '\'' +
                '}';
    }

}
