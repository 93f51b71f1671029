package ru.torteza.srv.api.adv;

/**
 *
 * Интерфейс провайдера, состояние которого можно сбросить.
 */


public interface Resettable
{
    /**
     * Сбросить.
     */
    void reset();
}
