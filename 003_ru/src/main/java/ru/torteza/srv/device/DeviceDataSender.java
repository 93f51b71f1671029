package ru.torteza.srv.device;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.srv.connector.ConnectorException;

/**
 *
 * Интерфейс провайдера, отправляющего различные сведения
 * об уст-вах.
 */

public interface DeviceDataSender
{
    /**
     *
     * Метод отправки данных об инкассациях
     * 
     * @param money Массив сведений об инкассациях.
     *
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */

    boolean sendMoneyCollection(MoneyCollection[] money) throws ConnectorException;

    /**
     *
     * Метод отправки данных о статистике уст-ва
     *
     * @param stats массив статистики
     * 
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */

    boolean sendStatistics(Statistics[] stats) throws ConnectorException;

    /**
     * Метод отправки данных об уст-ве

     * @param array массив инфы
     * 
	 * @throws ConnectorException исключение ошибочного взаимодействия со шлюзом.
     */

    boolean sendDeviceInfo(DeviceInfo[] array) throws ConnectorException;
}
