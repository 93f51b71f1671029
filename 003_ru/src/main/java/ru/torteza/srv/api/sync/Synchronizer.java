package ru.torteza.srv.api.sync;

import ru.torteza.srv.connector.ConnectorException;

/**
 *
 * Интерфейс провайдера синхронизации со шлюзом. 
 */
public interface Synchronizer
{
    /**
     * Синхронизирует состояние терминала со шлюзом.
     * 
     * @return <true> - в случаи успешной синхронизации состояния шлюза/терминала.
     *
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */
    boolean synchronize() throws ConnectorException;
}
