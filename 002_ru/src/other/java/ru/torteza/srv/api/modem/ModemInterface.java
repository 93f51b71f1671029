/*
 * Declares one operation that sends a modem state snapshot.
 */
package ru.torteza.srv.api.modem;

import ru.torteza.srv.connector.ConnectorException;

public interface ModemInterface
{
    boolean sendModemState(ModemState data) throws ConnectorException;
}
