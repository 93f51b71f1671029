/*
 * Base for messages tied to a session, adding a required Integer session id to the message type.
 */
package ru.torteza.dynamic.input.model.transport.message;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * Сообщения с указанием сессии.
 */
public abstract class SessionMessage extends TransportMessage {
    /**
     * Идентификатор сессии.
     */
    private final Integer sessionId;
    
    /**
     * The parent stores type first, and only then does a null sessionId raise
     * WrongArgumentException; type itself is not checked here.
     */
    public SessionMessage(final Integer sessionId, final TransportMessageType type) throws WrongArgumentException {
        super(type);
        if (sessionId == null) {
            throw new WrongArgumentException("Нет sessionId.");
        }
        this.sessionId = sessionId;
    }
    
    public Integer getSession() {
        return sessionId;
    }
    
    @Override
    public String toString() {
        return "SessionMessage{" + super.toString() + '}';
    }
}
