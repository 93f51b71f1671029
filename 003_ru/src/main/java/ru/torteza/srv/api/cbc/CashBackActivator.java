/*
 * Contract for activating a cash-back card by pin and getting an ActivationResult.
 */
package ru.torteza.srv.api.cbc;

import ru.torteza.cash.Sum;
import ru.torteza.srv.connector.ConnectorException;

public interface CashBackActivator {

	ActivationResult acivateCashBackCard(String pin, Sum sum, Sum balance, int operation) throws ConnectorException;

}
