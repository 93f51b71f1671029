package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.acceptor.AcceptorControl;
import ru.torteza.hdw.dev.acceptor.CashInOperation;

/**
 * Интерфейс модуля приема денег в составе {@linkplain }модуля обработки банкнот.
 * 
 *
 */
public interface CashInModule {

    /**
     * Device kinds that can be asked about through isSupported.
     */
    enum Module { 
    	/** Монетоприемник */
    	CoinAcceptor, 
    	/** Купюроприемник */
    	BulkAcc };

    /**
     * Получить элемент отображающий на веб страницах текущий статус приема
     */
    public CashInfo2 getCashInfo();

    /**
     * Запускает прием указанных типов купюр.
     */
    public void start(CashInOperation operation);

    /**
     * Отключение приема банкнот.
     */
    public void stop();

    /**
     * Сброс в исходное для возобновления работы
     */
    public void reset();

    /* Состояние модуля */

    /**
     * Запущено ли устройство в работу
     */
    public boolean isActive();

    /**
     * Ошибок в работе устройства нет
     */
    public boolean isOk();

    /**
     * All cacheboxes are empty
     */
    public boolean isEmpty2();

    /**
     * Tells whether this module handles the given kind of device.
     */
    public boolean isSupported(Module devType);
    /* События */

    public void addListener(AcceptorControl listener);

    /**
     * Removes a listener registered through addListener.
     */
    public void removeListener(AcceptorControl listener);

    /**
     * Ожидает прерывания / ошибки / завершения операции
     */
    public void awaitCompletion() throws InterruptedException;

}
