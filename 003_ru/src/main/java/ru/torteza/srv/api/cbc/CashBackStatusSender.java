/*
 * Contract for sending a batch of CbcStatus records.
 */
package ru.torteza.srv.api.cbc;

import ru.torteza.srv.connector.ConnectorException;

public interface CashBackStatusSender {

	boolean sendActivateStatus(CbcStatus[] staus) throws ConnectorException;
}
