/*
 * Immutable pair of a transaction type and a processing code, which ServerConnectorResult can
 * carry in place of an error and text.
 */
package ru.torteza.cards.v2.connector.model;

public class ServerConnectorOperationDescriptor {
    private final TransactionType type;
    /**
     * A signed byte, so a value above 127 reads back negative and toString prints it that way.
     */
    private final byte processingCode;

    public ServerConnectorOperationDescriptor(TransactionType type, byte processingCode) {
        this.type = type;
        this.processingCode = processingCode;
    }

    public TransactionType getType() {
        return type;
    }

    public byte getProcessingCode() {
        return processingCode;
    }

    @Override
    public String toString() {
        return "ServerConnectorOperationDescriptor{" +
                "type=" + type +
                ", processingCode=" + processingCode +
                '}';
    }
}
