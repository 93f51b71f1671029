package ru.torteza.srv.connector;

import java.util.Date;

/**
 * Returns the server's time; a failed check raises ConnectorException.
 */
public interface Pinger {

    /**
     * Проверить соединение с сервером
     * @return время сервера.
     */
    Date ping() throws ConnectorException;
}
