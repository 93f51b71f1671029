/*
 * Immutable pair of a TransactionType and a byte processing code; ServerConnectorResult carries
 * one when it is built from a descriptor.
 */
package ru.torteza.cards.v2.connector.model;

public class ServerConnectorOperationDescriptor {

    private final TransactionType type;

    private final byte processingCode;

    /**
     * Takes the processing code as a byte, so a caller holding an int code has to cast it first.
     */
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
