/*
 * Sends one RequestData and returns a Response with Data, or throws ConnectorException.
 */
package ru.torteza.input.model.advanced.actions.request;

import ru.torteza.input.model.Data;

public interface Connector {
    Response<Data> request(RequestData requestData) throws ConnectorException;
}
