/*
 * Lets one thread block until another delivers a payout result: onResult stores it under a private
 * lock and wakes all waiters, and awaitResult waits in a loop until a result is set.
 */
package ru.torteza.payout;

public final class BlockingPayoutListener implements PayoutListener {

    private final Object lock = new Object();

    private PayoutResult result;

    @Override
    public final void onStart() {
    }

    @Override
    public final void onResult(PayoutResult result) {
        synchronized (lock) {
            this.result = result;
            lock.notifyAll();
        }
    }

    private PayoutResult awaitResult() throws InterruptedException {
        synchronized (lock) {
            while (result == null) {
                lock.wait();
            }
        }
        return result;
    }
}
