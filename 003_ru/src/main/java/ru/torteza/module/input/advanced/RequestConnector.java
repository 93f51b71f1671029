/*
 * Adapts a QueuedServerConnector to the input model's Connector interface by passing each request
 * straight to it and returning its response unchanged; anything the connector throws reaches the
 * caller.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Класс для отправки запросов через серверный коннектор
 */
public final class RequestConnector implements Connector {

    private QueuedServerConnector connector;

    public RequestConnector(QueuedServerConnector connector) {
        this.connector = connector;
    }

    @Override
    public final Response<Data> request(RequestData request) throws ConnectorException {
        return connector.request(request);
    }
}
