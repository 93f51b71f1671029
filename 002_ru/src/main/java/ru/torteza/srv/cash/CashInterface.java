/*
 * Declares the three batch uploads shared by online and offline modes: money collections,
 * validator statistics and device info. Each takes an array, returns a boolean and can fail with
 * ConnectorException.
 */
package ru.torteza.srv.cash;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Общие методы прием\выдача налички для онлайни оффлайна
 *
 */
public interface CashInterface {

    boolean sendMoneyCollection(MoneyCollection mcs[]) throws ConnectorException;

    boolean sendStatistics(Statistics[] st) throws ConnectorException;
    
    boolean sendDeviceInfo(DeviceInfo[] statuses) throws ConnectorException;
    
}
