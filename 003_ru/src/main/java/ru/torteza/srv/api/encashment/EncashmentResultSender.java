/*
 * Single-method contract that takes one EncashmentResult, returns a boolean and may throw
 * ConnectorException.
 */
package ru.torteza.srv.api.encashment;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;

public interface EncashmentResultSender {
    boolean sendEncashmentResult(EncashmentResult encashmentResult) throws ConnectorException;
}
