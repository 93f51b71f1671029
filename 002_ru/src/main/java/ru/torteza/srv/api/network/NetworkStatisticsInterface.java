package ru.torteza.srv.api.network;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Sends a batch of statistics records; transport failures surface as ConnectorException.
 */
public interface NetworkStatisticsInterface {

    /**
     * @param statistics массив событий с результатами сетевых операций
     * @throws ConnectorException
     */
    boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException;
}
