/*
 * Contract for running a request against a service with named input elements, returning a
 * RequestResult or throwing ConnectorException.
 */
package ru.torteza.srv.api.request;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.connector.ConnectorException;

public interface RequestHandler {
    public RequestResult request(Service service, Map<String, InputElement> data)
    throws ConnectorException;
}
