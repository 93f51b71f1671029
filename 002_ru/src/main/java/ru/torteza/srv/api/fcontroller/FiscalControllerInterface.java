/*
 * Declares one operation that sends a fiscal controller state snapshot.
 */
package ru.torteza.srv.api.fcontroller;

import ru.torteza.srv.connector.ConnectorException;

public interface FiscalControllerInterface
{	
    boolean sendFiscalControllerState(FiscalControllerState data) throws ConnectorException;	
}
