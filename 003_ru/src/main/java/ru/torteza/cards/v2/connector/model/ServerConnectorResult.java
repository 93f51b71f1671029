/*
 * Result of a server connector call, built either as an error with text and optional ICC response
 * data, or as an operation descriptor. The constructor chosen decides which fields stay null.
 */
package ru.torteza.cards.v2.connector.model;

public class ServerConnectorResult {

    private final ServerConnectorError error;

    private final String text;

    private ICCRelatedResponseData iccRelatedResponseData;

    private ServerConnectorOperationDescriptor operationDescriptor;

    /**
     * Leaves iccRelatedResponseData and operationDescriptor null.
     */
    public ServerConnectorResult(ServerConnectorError error, String text) {
        this.error = error;
        this.text = text;
    }

    public ServerConnectorResult(ServerConnectorError error, String text, ICCRelatedResponseData iccRelatedResponseData) {
        this.error = error;
        this.text = text;
        this.iccRelatedResponseData = iccRelatedResponseData;
    }

    /**
     * Sets error and text to null, so a result from this constructor has a null getError and
     * getText.
     */
    public ServerConnectorResult(ServerConnectorOperationDescriptor operationDescriptor) {
        this.error = null;
        this.text = null;
        this.operationDescriptor = operationDescriptor;
    }

    public ServerConnectorError getError() {
        return error;
    }

    public String getText() {
        return text;
    }

    public ICCRelatedResponseData getIccRelatedResponseData() {
        return iccRelatedResponseData;
    }

    public ServerConnectorOperationDescriptor getOperationDescriptor() {
        return operationDescriptor;
    }

    @Override
    public String toString() {
        return "ServerConnectorResult{" +
                "error=" + error +
                ", text=" + text +
                '}';
    }
}
