package ru.torteza.hdw.trigger;

public abstract class AbstractTrigger implements Ticker {
    /**
     * When proccess tick, it calls check method.
     * PRECAUTION This method must not be overrided.
     */
    @Override
    public final void tick() {
        // The result of check is discarded; a tick only advances the trigger's state.
        check();
    }

    protected abstract boolean check();

    protected abstract void reset();
}
