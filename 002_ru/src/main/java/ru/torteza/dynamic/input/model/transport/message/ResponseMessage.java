/*
 * Base for replies: on top of the session id and message type, it adds an error code that every
 * reply must carry.
 */
package ru.torteza.dynamic.input.model.transport.message;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * Сообщение - ответ на запрос.
 */
public abstract class ResponseMessage extends SessionMessage {
    /**
     * Код ошибки.
     */
    private final TransportMessageError error;
    
    /**
     * A successful reply passes SUCCESS, not null. A null error raises WrongArgumentException, but
     * only after the parent's session check has run.
     */
    public ResponseMessage(final Integer session, final TransportMessageType type, final TransportMessageError error) throws WrongArgumentException {
        super(session, type);
        if (error == null) {
            throw new WrongArgumentException("Нет error.");
        }
        this.error = error;
    }
    
    public TransportMessageError getError() {
        return error;
    }
    
    @Override
    public String toString() {
        return "ResponseMessage{" + super.toString() + ", error=" + error + '}';
    }
}
