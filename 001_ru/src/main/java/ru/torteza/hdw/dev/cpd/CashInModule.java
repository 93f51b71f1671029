package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.acceptor.AcceptorControl;
import ru.torteza.hdw.dev.cashacc.CashInOperation;

/**
 * Секция приемки банкнот.
 * <p>
 * Two generations of drivers implement it: the daemon's (enable/disable, a CashInInfo) and the
 * kiosk's acceptor drivers (start/stop, a CashInfo2). Each member of one generation that has a
 * counterpart in the other falls back to it; the rest belong to one generation only and are not
 * supported by the other's drivers.
 */
public interface CashInModule
{
    enum Module
    {
        // Монетоприемник
        CoinAcceptor,
        // Куппюроприемник
        BulkAcc
    }

    /**
     * Вернуть доступную информацию о приеме денег (the daemon's drivers return a
     * {@link CashInInfo})
     *
     * @return информация
     */
    CashInfo2 getCashInfo();

    /**
     * Активировать прием банкнот, неблокирующий метод
     *
     * @param listener {@link CashInOperation}
     */
    default void enable(CashInOperation listener)
    {
        throw new UnsupportedOperationException("Use start(CashInOperation) of " + getClass().getName());
    }

    /**
     * Активно ли прием денег ?
     * @return "true" - да
     */
    default boolean isEnabled()
    {
        return isActive();
    }

    /**
     * Отключить прием банкнот, неблокирующий метод
     */
    default void disable()
    {
        stop();
    }

    /**
     * Перейти в безопасное состояние.
     *
     * @throws InterruptedException
     *             поток прерван
     */
    default void awaitSafeState() throws InterruptedException
    {
        awaitCompletion();
    }

    /**
     * Надо ли ждать при дезактивации зависимых устройств
     *
     * @return признак ожидания
     */
    default boolean isBusy()
    {
        return isEnabled();
    }

    /**
     * Запускает прием указанных типов купюр (the kiosk's acceptor drivers).
     */
    default void start(ru.torteza.hdw.dev.acceptor.CashInOperation operation)
    {
        throw new UnsupportedOperationException("Use enable(CashInOperation) of " + getClass().getName());
    }

    /**
     * Отключение приема банкнот.
     */
    default void stop()
    {
        disable();
    }

    /**
     * Сброс в исходное для возобновления работы
     */
    default void reset()
    {
        throw new UnsupportedOperationException("No reset in " + getClass().getName());
    }

    /**
     * Запущено ли устройство в работу
     */
    default boolean isActive()
    {
        return isEnabled();
    }

    /**
     * Ошибок в работе устройства нет
     */
    boolean isOk();

    /**
     * All cacheboxes are empty
     */
    default boolean isEmpty()
    {
        throw new UnsupportedOperationException("No cash box state in " + getClass().getName());
    }

    /**
     * Tells whether this module handles the given kind of device.
     */
    default boolean isSupported(Module devType)
    {
        throw new UnsupportedOperationException("No module kinds in " + getClass().getName());
    }

    default void addListener(AcceptorControl listener)
    {
        throw new UnsupportedOperationException("No acceptor control listeners in " + getClass().getName());
    }

    /**
     * Removes a listener registered through addListener.
     */
    default void removeListener(AcceptorControl listener)
    {
        throw new UnsupportedOperationException("No acceptor control listeners in " + getClass().getName());
    }

    /**
     * Ожидает прерывания / ошибки / завершения операции
     */
    default void awaitCompletion() throws InterruptedException
    {
        awaitSafeState();
    }
}
