/*
 * Root of every transport message. Its type field is written under the JSON key "type", which
 * TypeAdapterFactory reads to choose the concrete class.
 */
package ru.torteza.dynamic.input.model.transport.message;

/**
 * Любое транспортное сообщение.
 */
public abstract class TransportMessage {
    /**
     * Тип сообщения.
     */
    private final TransportMessageType type;
    
    public TransportMessage(final TransportMessageType type) {
        this.type = type;
    }
    
    public TransportMessageType getType() {
        return type;
    }
    
    @Override
    public String toString() {
        return "TransportMessage{" + "type=" + type + '}';
    }
}
