/*
 * Response to a start-session request that carries a screen along with the base response data
 * (session number and error); nothing changes after construction.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.ResponseMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageError;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

/**
 * Ответ на запрос о начале сессии.
 */
public class StartSessionResponse extends ResponseMessage {

    private final Screen screen;

    /**
     * The argument order differs: screen comes first here, while GetScreenResponse takes it last.
     * screen is not checked and may be null.
     */
    public StartSessionResponse(Screen screen, Integer session, TransportMessageError error) throws WrongArgumentException {
        super(session, TransportMessageType.START_SESSION_RESPONSE, error);
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    @Override
    public String toString() {
        return "StartSessionResponse{" +
                super.toString() +
                ", screen=" + screen +
                "}";
    }
}
