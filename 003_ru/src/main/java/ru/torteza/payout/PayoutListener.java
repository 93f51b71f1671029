package ru.torteza.payout;

/**
 * Watcher of payout's process.
 */
public interface PayoutListener {
    /**
     * Signals that the payout process has begun.
     */
    void onStart();

    /**
     * Receives the outcome of the payout.
     *
     * @param result state of payout process
     */
    void onResult(PayoutResult result);
}
