package ru.torteza.hdw.dev.cpd;

import ru.torteza.storage.cash.CashStore;

/**
 * Implemented by drivers whose store holds extra boxes next to the main one.
 */
public interface CashBoxSource
{
    /**
     * Вернуть хранилище устройства для случая, когда капитрированные
     * банкноты размещаются в отдельных ящиках
     */
    CashStore getCashStore();

    /**
     * Вернуть вместимость одного ящика
     */
    int getBoxCapacity();
}
