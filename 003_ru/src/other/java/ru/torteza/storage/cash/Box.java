package ru.torteza.storage.cash;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hardware.currency.set.Keeper;

/**
 * Кассета
 */
public interface Box {

    /**
     * Получить идентификатор кассеты
     *
     * @return Идентификатор кассеты в пределах набора
     */
    short getBoxId();

    /**
     * Получить данные по кассете
     *
     * @return данные по кассете
     */
    BoxFeatures getBoxInfo();

    /**
     * Получить все номиналы, доступные для кассеты
     *
     * @return Номиналы
     */
    Set<Denomination> getDenominations();

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    Map<Denomination, Integer> getCounts();

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    DenominationSet getDenominationSet();

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    Keeper getKeeper();

    /**
     * Проверить, что твоя кассета содержит хоть что-то
     *
     * @return true если твоя кассета пуста
     */
    boolean isEmpty();

    /**
     * Заполнить твою кассету
     *
     * @param den   Номинал
     * @param count Количество
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    void setCount(Denomination den, int count) throws WrongOperationException;

    /**
     * Пополнить твою кассету
     *
     * @param counts что пополняем
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    void setCounts(Map<Denomination, Integer> counts) throws WrongOperationException;

    /**
     * Добавить банкнот(ы) к содержимому твоей кассеты
     *
     * @param den   Номинал
     * @param count Количество
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    void addCount(Denomination den, int count) throws WrongOperationException;

    /**
     * Добавить содержимое к твоей кассеты
     *
     * @param counts что добавляем к твоей кассете
     */
    void addCounts(Map<Denomination, Integer> counts);

    /**
     * Перенести содержимое другой кассеты
     *
     * @param fromBox Другая кассета
     */
    void transferFrom(Box fromBox);

    /**
     * Получить дату создания инкассации
     *
     * @return дата инкассации или null, если ни одной еще не было
     */
    Date getLastEmpty();

    /**
     * Инкассировать кассету
     *
     * @return Данные снятия
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    BoxSnapshot collect() throws WrongOperationException;

    /**
     * Получить дату создания последней закладки
     *
     * @return Дата создания последней закладки или null, если ни одной еще не было
     */
    Date getLastRefill();

    /**
     * Установить состояние кассеты
     *
     * @param counts    Содержимое кассеты
     * @param lastEmpty  Дата последней инкассации
     * @param lastRefill Дата последней закладки
     */
    void setState(DenominationSet counts, Date lastEmpty, Date lastRefill);

    /**
     * Returns the device box linked to this box, or null when none is linked; a BaseBox built
     * without one returns null. BoxGroup totals include a box only when this value is non-null, so
     * whether it is null changes what getTotal and getCountsFor return.
     */
    DispenserStatus getPhysicalBox();

}
