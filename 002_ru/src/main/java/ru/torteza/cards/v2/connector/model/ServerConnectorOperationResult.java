/*
 * Wraps a connector outcome together with an optional typed payload of some OperationResult
 * subtype. Constructors that take a payload fix the error as OK with null text. Constructors that
 * take an error or an operation descriptor leave the payload null, so callers should check
 * getError before reading getData.
 */
package ru.torteza.cards.v2.connector.model;

public class ServerConnectorOperationResult<T extends OperationResult> extends ServerConnectorResult {

    private final T data;

    public ServerConnectorOperationResult(ServerConnectorError error, String text) {
        super(error, text);
        data = null;
    }

    public ServerConnectorOperationResult(ServerConnectorError error, String text, ICCRelatedResponseData iccRelatedResponseData) {
        super(error, text, iccRelatedResponseData);
        data = null;
    }

    /**
     * Error and text stay null here, because the superclass descriptor constructor sets them so.
     */
    public ServerConnectorOperationResult(ServerConnectorOperationDescriptor operationDescriptor) {
        super(operationDescriptor);
        data = null;
    }

    public ServerConnectorOperationResult(T data) {
        super(ServerConnectorError.OK, null);
        this.data = data;
    }

    public ServerConnectorOperationResult(T data, ICCRelatedResponseData iccRelatedResponseData) {
        super(ServerConnectorError.OK, null, iccRelatedResponseData);
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
