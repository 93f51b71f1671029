/*
 * Declares a single hold request whose result is a web-service stub HoldResponse. Callers pass the
 * payment source, sum, term, operator, account and named input elements, and must handle
 * ConnectorException.
 */
package ru.torteza.srv.api.hold;

import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

public interface Holder {

    /**
     * The inputElements map is keyed by String; term is a short.
     */
    HoldResponse hold(String fin,
                      PaymentSource paymentSource,
                      Sum sum,
                      short term,
                      String operator,
                      String account,
                      Map<String,InputElement> inputElements) throws ConnectorException;
}
