/*
 * Immutable description of a cashless payment request: a positive amount, a non-empty currency
 * code, a required result listener and an optional event listener.
 */
package ru.torteza.pos;

public class CashlessOperation {
    private final long sum;
    private final String currency;
    private final PosResultListener resultListener;
    private final PosEventListener eventListener;

    public CashlessOperation(long sum, String currency, PosResultListener resultListener) {
        this(sum, currency, resultListener, null);
    }

    /**
     * Rejects a sum of zero or less, a null or empty currency and a null result listener with
     * IllegalArgumentException; eventListener may be null, as the three-argument constructor
     * passes.
     */
    public CashlessOperation(long sum, String currency, PosResultListener resultListener, PosEventListener eventListener) {
        if (sum <= 0) {
            throw new IllegalArgumentException("Sum must be positive");
        }
        if (currency == null || currency.isEmpty()) {
            throw new IllegalArgumentException("Wrong currency code: " + currency);
        }
        if (resultListener == null) {
            throw new IllegalArgumentException("Result listener is null");
        }
        this.sum = sum;
        this.currency = currency;
        this.resultListener = resultListener;
        this.eventListener = eventListener;
    }

    public long getSum() {
        return sum;
    }

    public String getCurrency() {
        return currency;
    }

    public PosResultListener getResultListener() {
        return resultListener;
    }

    public PosEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Only sum and currency are printed; the listeners are left out.
     */
    @Override
    public String toString() {
        return "CashlessOperation{" +
                "sum=" + sum +
                ", currency='" + currency + '\'' +
                '}';
    }
}
