/*
 * Immutable request to step back one screen. Unlike the next-screen request it carries no field
 * bar, only the session number and a current screen id, which must be non-null.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.transport.message.SessionMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

public class GetPrevScreenRequest extends SessionMessage {

    private final String currentScreenId;

    public GetPrevScreenRequest(Integer session, String currentScreenId) throws WrongArgumentException {
        super(session, TransportMessageType.PREV_SCREEN_REQUEST);
        if (currentScreenId == null) {
            throw new WrongArgumentException("Нет currentScreenId.");
        }
        this.currentScreenId = currentScreenId;
    }

    public String getCurrentScreenId() {
        return currentScreenId;
    }

    @Override
    public String toString() {
        // Only the base class text is printed, under the label GetScreenRequest, so the screen id
        // does not appear in this output.
        return "GetScreenRequest{" +
                super.toString() +
                "}";
    }
}
