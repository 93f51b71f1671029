/*
 * Turns the PosResultListener callbacks into a blocking call. A worker thread reports once through
 * onResult or onError, while another thread blocks in awaitFinish on the shared lock. After it
 * wakes, that thread reads getResult or getError; only one of them is set.
 */
package ru.torteza.pos;

/**
 *   The listener for synchronous operations. The client should be notified
 *   what the operations are done.
 *
 */
public final class SyncPosResultListener implements PosResultListener {

    private final Object lock = new Object();

    private CardPaymentResult result;

    /**
     * Written under lock, and awaitFinish checks it under the same lock, so the waiter returns at
     * once if the outcome arrived before it started waiting.
     */
    private boolean finished;

    private ErrorCause errorCause;

    @Override
    public final void onResult(CardPaymentResult result) {
        synchronized (lock) {
            // Marking comes first, so a second callback throws IllegalStateException before it
            // overwrites anything: onResult followed by onError keeps the result, and errorCause
            // stays null.
            markFinished();
            this.result = result;
            lock.notifyAll();
        }
    }

    @Override
    public final void onError(ErrorCause cause) {
        synchronized (lock) {
            markFinished();
            this.errorCause = cause;
            lock.notifyAll();
        }
    }

    public final CardPaymentResult getResult() {
        return this.result;
    }

    public final ErrorCause getError() {
        return this.errorCause;
    }


    private void markFinished() {
        if (finished) {
            throw new IllegalStateException("Operation already finished");
        }
        finished = true;
    }

    /**
     * Blocks the thread until the operation is finished
     */
    public final void awaitFinish() throws InterruptedException {
        synchronized (lock) {
            // The loop checks the flag again after each wake, so a spurious wakeup goes back to
            // waiting.
            while (!finished) {
                lock.wait();
            }
        }
    }
}
