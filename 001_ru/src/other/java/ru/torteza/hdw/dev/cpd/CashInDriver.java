package ru.torteza.hdw.dev.cpd;

import java.util.List;

/**
 * What the factories return: the device, its control and the threads it needs.
 * AbstractCashInDriver creates its thread but does not start it.
 */
public interface CashInDriver
{
    /**
     * Вернуть реализацию {@link ru.torteza.hdw.dev.cpd.CashInDevice}
     *
     * @return {@link ru.torteza.hdw.dev.cpd.CashInDevice}
     */
    CashInDevice getDevice();

    /**
     * Вернуть реализацию
     * {@link ru.torteza.hdw.dev.cpd.DriverControl}
     *
     * @return {@link ru.torteza.hdw.dev.cpd.DriverControl}
     */
    DriverControl getControl();

    /**
     * Вернуть список потоков драйвера.
     * @return список {@link java.lang.Thread}
     */
    List<Thread> getThreads();
}
