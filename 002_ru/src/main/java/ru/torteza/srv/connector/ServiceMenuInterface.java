/*
 * Declares the server calls used by the service menu: a person's balance, money collections, an
 * operation lookup either by point and check number or by a long check number, and a receipt copy
 * by operation id. Every call can throw ConnectorException.
 */
package ru.torteza.srv.connector;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.oth.FindOperationResult;

/**
 * Интерфейс для методов сервисного меню
 *
 */
public interface ServiceMenuInterface {
	
	long getBalance(short idPerson) throws ConnectorException;
	
	MoneyCollection[] getCollections() throws ConnectorException;

	FindOperationResult findOperation(Short point, Integer checkNumber, String date, String uniqueNum, Integer amount)
					throws ConnectorException;

	FindOperationResult findOperationAdv(String bigCheckNumber, String date, String uniqueNum, Integer amount)
			throws ConnectorException;

	Operation checkCopy(long idOperation, String ui) throws ConnectorException;
}
