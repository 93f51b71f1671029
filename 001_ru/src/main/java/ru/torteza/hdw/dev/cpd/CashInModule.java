package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashacc.CashInOperation;

/**
 * Секция приемки банкнот.
 *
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
     * Вернуть доступную информацию о приеме денег
     *
     * @return информация
     */
    CashInInfo getCashInfo();

    /**
     * Активировать прием банкнот, неблокирующий метод
     *
     * @param listener {@link CashInOperation}
     */
    void enable(CashInOperation listener);

    /**
     * Активно ли прием денег ?
     * @return "true" - да
     */
    boolean isEnabled();

    /**
     * Отключить прием банкнот, неблокирующий метод
     */
    void disable();

    /**
     * Перейти в безопасное состояние.
     *
     * @throws InterruptedException
     *             поток прерван
     */
    void awaitSafeState() throws InterruptedException;

    /**
     * Надо ли ждать при дезактивации зависимых устройств
     *
     * @return признак ожидания
     */
    boolean isBusy();
}
