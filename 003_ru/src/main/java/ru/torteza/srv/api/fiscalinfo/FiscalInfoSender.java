/*
 * Contract for sending one FiscalInfo, returning a boolean outcome; connector problems surface as
 * ConnectorException.
 */
package ru.torteza.srv.api.fiscalinfo;

import ru.torteza.srv.connector.ConnectorException;

public interface FiscalInfoSender {
	boolean sendFiscalInfoState(FiscalInfo fiscalInfo) throws ConnectorException;
}
