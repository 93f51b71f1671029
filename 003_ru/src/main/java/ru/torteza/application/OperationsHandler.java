/*
 * Declares one callback that receives arrays of operations, group operations and money collections
 * together for handling.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public interface OperationsHandler {
	void handleOperations(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections);
}
