/*
 * Base dispense operation that records the latest State passed to onState and lets other threads
 * block until a state arrives. Barcode and smart card handlers default to none, and the timeout
 * action defaults to Capture.
 */
package ru.torteza.hdw.dev.cvd;

public abstract class BaseDispenseOperation implements DispenseOperation {

    protected final TimeoutAction timeoutAction;
    private final Object sync = new Object();
    protected State state;

    public BaseDispenseOperation() {
        this.timeoutAction = TimeoutAction.Capture;
    }

    public BaseDispenseOperation(TimeoutAction timeoutAction) {
        this.timeoutAction = timeoutAction;
    }

    @Override
    public SmartCardHandler getSmartCardHandler() {
        return null;
    }

    @Override
    public BarcodeHandler getBarcodeHandler() {
        return null;
    }

    @Override
    public void onState(State state) {
        if (state == null) {
            throw new NullPointerException("State is null");
        }
        // The state is set and waiters are woken under the same lock the waiters hold, so a state
        // reported between their check and their wait is not missed.
        synchronized (sync) {
            this.state = state;
            sync.notifyAll();
        }
    }

    public State getState() {
        // Returns null until the first onState call.
        return state;
    }

    public State waitFor() throws InterruptedException {
        synchronized (sync) {
            // CardIssued counts as unfinished here, so this keeps waiting for a later state;
            // waitForIssue below returns on any state, CardIssued included.
            while (state == null || state == State.CardIssued) {
                sync.wait();
            }

        }
        return state;
    }

    public State waitForIssue() throws InterruptedException {
        synchronized (sync) {
            while (state == null) {
                sync.wait();
            }
        }
        return state;
    }

    @Override
    public TimeoutAction getTimeoutAction() {
        return timeoutAction;
    }

    @Override
    public String toString() {
        return "BaseDispenseOperation{"
                + "state=" + state
                + ", timeoutAction=" + timeoutAction
                + '}';
    }

}
