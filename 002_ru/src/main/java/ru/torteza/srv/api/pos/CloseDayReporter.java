package ru.torteza.srv.api.pos;

import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс отправки периодических отчетов о работе, независимо от авторизации на сервере
 */
public interface CloseDayReporter {
    /**
     * 
     * @param data Закрытие дня
     * @return true если проведено успешно
     * @throws ConnectorException 
     */
    public boolean sendCloseDayReports(CloseDayReport[] data) throws ConnectorException;
}
