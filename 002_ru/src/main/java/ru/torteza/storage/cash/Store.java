package ru.torteza.storage.cash;

import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Хранилище наличности для работы с различными типами ккм, возврата сдачи и
 * инкассации.
 */
public interface Store extends Iterable<Box> {

    /**
     * Идентификатор хранилища
     *
     * @return идентификатор
     */
    String getTitle();

    /**
     * Получить набор контейнеров
     */
    Box[] getBoxes();

    /**
     * Получить набор купюр, которые могут быть выданы в сдачу.
     */
    DenominationSet getPayoutSet();

    /**
     * Получить набор купюр в указанной валюте, которые могут быть выданы в сдачу.
     */
    DenominationSet getPayoutSet(String currency);

    /**
     * Слушатель движения наличности
     */
    void addListener(StoreListener listener);

    /**
     * Удалить слушатель движения наличности
     */
    void removeListener(StoreListener listener);

}
