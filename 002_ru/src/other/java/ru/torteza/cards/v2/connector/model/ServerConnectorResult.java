/*
 * Base outcome of a connector call: either an error code with text and optional chip response
 * data, or an operation descriptor instead. Each constructor fills only its own group and leaves
 * the others null. The descriptor constructor leaves error and text null.
 */
package ru.torteza.cards.v2.connector.model;

public class ServerConnectorResult {
    private final ServerConnectorError error;
    private final String text;
    /**
     * Not final, but no setter exists, so only the three-argument constructor ever sets it.
     */
    private ICCRelatedResponseData iccRelatedResponseData;
    private ServerConnectorOperationDescriptor operationDescriptor;

    public ServerConnectorResult(ServerConnectorError error, String text) {
        this.error = error;
        this.text = text;
    }

    public ServerConnectorResult(ServerConnectorError error, String text, ICCRelatedResponseData iccRelatedResponseData) {
        this.error = error;
        this.text = text;
        this.iccRelatedResponseData = iccRelatedResponseData;
    }

    public ServerConnectorResult(ServerConnectorOperationDescriptor operationDescriptor) {
        error = null;
        text = null;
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

    /**
     * Prints only error and text, not chip data or the descriptor.
     */
    @Override
    public String toString() {
        return "ServerConnectorResult{" +
                "error=" + error +
                ", text=" + text +
                '}';
    }

}
