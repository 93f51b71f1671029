/*
 * Response that delivers a screen together with the base response data (session number and error);
 * the screen is stored as given and never replaced.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.ResponseMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageError;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

public class GetScreenResponse extends ResponseMessage {

    private final Screen screen;

    public GetScreenResponse(Integer session, TransportMessageError error, Screen screen) throws WrongArgumentException {
        super(session, TransportMessageType.SCREEN_RESPONSE, error);
        // There is no null check, so screen may be null and getScreen then returns null. The
        // declared WrongArgumentException can only come from the superclass call.
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    @Override
    public String toString() {
        return "GetScreenResponse{" +
                super.toString() +
                ", screen=" + screen +
                "}";
    }
}
