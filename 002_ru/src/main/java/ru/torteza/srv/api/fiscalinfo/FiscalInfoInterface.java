/*
 * Declares one operation that sends a fiscal information snapshot.
 */
package ru.torteza.srv.api.fiscalinfo;

import ru.torteza.srv.connector.ConnectorException;

public interface FiscalInfoInterface {

    boolean sendFiscalInfoState(FiscalInfo data) throws ConnectorException;
}
