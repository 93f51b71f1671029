package ru.torteza.pos;

/**
 *  Represent cashless operations, that can be executed, such as sell, refund etc.
 * 
 * <p>Класс неизменяемый (immutable)</p>
 *
 */
public final class CashlessOperation {

    /** Amount of money */
    private final long sum;

    private final String currency;

    private final PosResultListener resultListener;

    private final ProgressListener eventListener;

    /**
     * Constructor without an event listener.
     * 
     * @param sum amount of money
     * @param currency currency code
     * @param resultListener the listener to receive operation results
     * 
     * @see CardPaymentResult
     */
    private CashlessOperation(final long sum,
                             final String currency,
                             final PosResultListener resultListener) {
        // Passes a null event listener; the four-argument constructor accepts that.
        this(sum, currency, resultListener, null);
    }

    /**
     * Constructor for any sell type operation. The result listener is required,
     * the event listener is optional.
     *
     * @param sum amount of money
     * @param currency currency code
     * @param resultListener Producer for result.
     * @param eventListener Producer for some known events
     * 
     * @see CardPaymentResult
     */
    public CashlessOperation(final long sum,
                             final String currency,
                             final PosResultListener resultListener,
                             final ProgressListener eventListener) {
        
    	super();
    	
        // Zero is rejected as well as negative sums.
        if (sum <= 0) {
            throw new IllegalArgumentException("Sum must be positive");
        }
        // Currency is checked only for null or empty, not against any list of codes.
        if (currency == null || currency.isEmpty()) {
            throw new IllegalArgumentException("Wrong currency code: " + currency);
        }
        // The result listener is required, the event listener below is not.
        if (resultListener == null) {
            throw new IllegalArgumentException("Result listener is null");
        }

        this.sum = sum;
        this.currency = currency;
        this.resultListener = resultListener;
        // eventListener may be null, so readers of it have to handle that.
        this.eventListener = eventListener;
    }

    public final long getSum() {
        return sum;
    }

    public final String getCurrency() {
        return currency;
    }

    public final PosResultListener getResultListener() {
        return this.resultListener;
    }

    private ProgressListener getEventListener() {
        return this.eventListener;
    }

    /**
     * Listeners are left out of toString.
     */
    @Override
    public final String toString() {
        return "CashlessOperation{" +
                "sum=" + sum +
                ", currency='" + currency + '\'' +
                '}';
    }
}
