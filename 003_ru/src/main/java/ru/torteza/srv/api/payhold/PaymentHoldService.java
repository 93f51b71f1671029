/*
 * Single-method contract taking a document string, payment source, sum, short priority, info and
 * user strings and a string-keyed map of input elements, returning a HoldResponse or throwing
 * ConnectorException.
 */
package ru.torteza.srv.api.payhold;

import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

public interface PaymentHoldService {
    HoldResponse hold(String doc, PaymentSource src, Sum sum, short priority, String info, String user,
                      Map<String, InputElement> elements) throws ConnectorException;
}
