/*
 * A request to pay out a given denomination set, carrying the OperationListener for the outcome
 * and a free-text token. BaseCashDispenserDriver hands it straight to payout().
 */
package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.hardware.currency.set.DenominationSet;

public class PayoutBySetOperation {

    private final DenominationSet counts;
    private final OperationListener listener;
    /**
     * The token is n/a when not given, and the three-argument constructor also accepts null.
     */
    private final String token;

    public PayoutBySetOperation(DenominationSet counts, OperationListener listener) {
        this(counts, listener, "n/a");
    }

    public PayoutBySetOperation(DenominationSet counts, OperationListener listener, String token) {
        // Counts and listener are checked for null first, then counts for emptiness. Because of
        // that order, a null set fails with NullPointerException and an empty set with
        // IllegalArgumentException.
        if (counts == null) {
            throw new NullPointerException("Counts is null");
        }
        if (listener == null) {
            throw new NullPointerException("OperationListener is null");
        }
        if (counts.isEmpty()) {
            throw new IllegalArgumentException("Counts must be set");
        }
        this.counts = counts;
        this.listener = listener;
        this.token = token;
    }

    public DenominationSet getCounts() {
        return counts;
    }

    public OperationListener getListener() {
        return listener;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PayoutBySetOperation");
        sb.append("{counts=").append(counts);
        sb.append(", listener=").append(listener);
        sb.append(", token='").append(token).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
