/*
 * PIN entry request bundling the PAN, mode and the listener for the entry; only the ready flag
 * changes after construction.
 */
package ru.torteza.hdw.dev.epp;

/**
 * Запрос ввода PIN блока
 */
public final class PinRequest {

    private static int DEFAULT_MODE = 0;
    private final String pan;
    private final int mode;
    private final PinEntryListener listener;
    private final Integer completeLength;
    /**
     * Volatile, so a change made by one thread is seen by threads reading isReady; it starts as
     * true.
     */
    private volatile boolean ready = true;

    public PinRequest(String pan, int mode, PinEntryListener listener) {
        this(pan, DEFAULT_MODE, listener, null);
    }

    @SuppressWarnings("unused")
    private PinRequest(String pan, int mode, PinEntryListener listener, Integer completeLength) {
        this.pan = pan;
        this.mode = mode;
        this.listener = listener;
        this.completeLength = null;
    }

    public final PinEntryListener getListener() {
        return listener;
    }

    @SuppressWarnings("unused")
    private int getMode() {
        return mode;
    }
    public String getPan() {
        return pan;
    }
    @SuppressWarnings("unused")
    private Integer getCompleteLength() {
        return completeLength;
    }
    @SuppressWarnings("unused")
    private boolean isReady() {
        return ready;
    }
    @SuppressWarnings("unused")
    private void setReady(boolean val) {
        this.ready = val;
    }
}
