/*
 * Submits a single operation and returns its ProcessingResult, or throws ConnectorException.
 */
package ru.torteza.srv.api.operation;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ConnectorException;

public interface OnlineProcessingInterface {

    ProcessingResult process(Operation oper) throws ConnectorException;
}
