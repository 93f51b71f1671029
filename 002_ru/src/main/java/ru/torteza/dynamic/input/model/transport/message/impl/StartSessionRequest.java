/*
 * Request that opens a session. It extends TransportMessage rather than SessionMessage and takes
 * no arguments, so it carries no session number, only its fixed message type.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

/**
 * Запрос о начале сессии.
 */
public class StartSessionRequest extends TransportMessage {

    public StartSessionRequest() {
        super(TransportMessageType.START_SESSION_REQUEST);
    }

    @Override
    public String toString() {
        return "StartSessionRequest{" +
                super.toString() +
                "}";
    }
}
