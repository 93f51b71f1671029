/*
 * Immutable request to move to the next screen, carrying the session number, the current screen id
 * and the field values entered on it. Both must be non-null or the constructor throws
 * WrongArgumentException.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.transport.message.SessionMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

public class GetNextScreenRequest extends SessionMessage {

    private final FieldBar fieldBar;
    private final String currentScreenId;

    public GetNextScreenRequest(Integer session, String currentScreenId, FieldBar fieldBar) throws WrongArgumentException {
        super(session, TransportMessageType.NEXT_SCREEN_REQUEST);
        // fieldBar is checked before currentScreenId, so when both are null the exception reports
        // the missing field bar.
        if (fieldBar == null) {
            throw new WrongArgumentException("Нет fieldBar.");
        }
        this.fieldBar = fieldBar;
        if (currentScreenId == null) {
            throw new WrongArgumentException("Нет currentScreenId.");
        }
        this.currentScreenId = currentScreenId;
    }

    public String getCurrentScreenId() {
        return currentScreenId;
    }

    public FieldBar getFieldBar() {
        return fieldBar;
    }

    @Override
    public String toString() {
        // The text is labelled GetScreenRequest and leaves out currentScreenId.
        return "GetScreenRequest{" +
                super.toString() +
                ", fieldBar=" + fieldBar +
                "}";
    }
}
