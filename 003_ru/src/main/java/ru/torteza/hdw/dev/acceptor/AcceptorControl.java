package ru.torteza.hdw.dev.acceptor;

/**
 * Интерфейс для управления приёмником.
 */
public interface AcceptorControl  extends DeviceControl {

    /**
     * Adds activation to the DeviceControl operations.
     */
    void activate();

}
