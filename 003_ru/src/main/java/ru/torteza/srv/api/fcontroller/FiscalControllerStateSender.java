/*
 * Single-method contract that takes one FiscalControllerState, returns a boolean and may throw
 * ConnectorException.
 */
package ru.torteza.srv.api.fcontroller;

import ru.torteza.srv.connector.ConnectorException;

public interface FiscalControllerStateSender {
    boolean sendFiscalControllerState(final FiscalControllerState state) throws ConnectorException;
}
