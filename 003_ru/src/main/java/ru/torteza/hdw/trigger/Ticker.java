package ru.torteza.hdw.trigger;

/**
 * Interface of temporary reference event maker
 */
public interface Ticker {
    /**
     * Notification of trigger action.
     */
    void tick();
}
