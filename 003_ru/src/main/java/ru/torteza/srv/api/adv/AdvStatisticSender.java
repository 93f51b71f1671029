package ru.torteza.srv.api.adv;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.srv.connector.ConnectorException;

/**
 *
 * Интерфейс провайдера, передающего статистику отображения
 * рекламных кадров.
 */

public interface AdvStatisticSender {

    /**
     * Returns the gateway's boolean result. ConnectorException means the exchange with the gateway
     * failed.
     */
    boolean sendAdvStatistics(AdvStatistic[] stats) throws ConnectorException;
}
