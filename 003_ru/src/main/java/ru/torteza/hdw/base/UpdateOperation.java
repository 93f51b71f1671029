/*
 * Carries the listener that receives one firmware update's result.
 */
package ru.torteza.hdw.base;

public final class UpdateOperation {
    private UpdateListener listener;

    private UpdateOperation(UpdateListener listener) {
        // A null listener is rejected at once, so getListener never returns null.
        if(listener == null)throw new NullPointerException("UpdateListener is not set");
        this.listener = listener;
    }

    public final UpdateListener getListener() {
        return listener;
    }

    @Override
    public final String toString() {
        return "UpdateOperation{" +
                "listener=" + listener +
                '}';
    }
}
