package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.base.Device;
import ru.torteza.storage.cash.CashStore;

/**
 * Устройство, реализующее  интерфейс {@link CashInModule}
 *
 */
public interface CashInDevice extends Device
{
    /**
     * Вернуть реализацию интерфейса {@link CashInModule}
     * @return {@link CashInModule}
     */
    CashInModule getModule();

    /**
     * Вернуть хранилище устройства
     *
     * @return хранилище
     */
    CashStore getCashStore();
}
