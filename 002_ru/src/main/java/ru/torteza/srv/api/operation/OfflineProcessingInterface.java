/*
 * Declares batch submission of operations: process returns a success flag, processWithResult
 * returns an OperationState array, and processGroup handles grouped operations. Each may throw
 * ConnectorException.
 */
package ru.torteza.srv.api.operation;

import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.srv.connector.ConnectorException;

public interface OfflineProcessingInterface {
    boolean process(Operation[] opers) throws ConnectorException;

    OperationState[] processWithResult(Operation[] opers) throws ConnectorException;

    boolean processGroup(GroupOperation[] groupOperations) throws ConnectorException;
}
