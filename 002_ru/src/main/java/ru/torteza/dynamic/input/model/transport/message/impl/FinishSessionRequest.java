/*
 * Immutable request that ends a session, carrying the session number, the id of the current screen
 * and its field values. The constructor rejects a null screen id or field bar with
 * WrongArgumentException, so both getters never return null.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.transport.message.SessionMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

public class FinishSessionRequest extends SessionMessage {

    private final String currentScreenId;
    private final FieldBar fieldBar;

    public FinishSessionRequest(Integer session, String currentScreenId, FieldBar fieldBar) throws WrongArgumentException {
        // Java requires the superclass call first, so the session number and message type are
        // handled before the null checks below; an empty screen id still passes.
        super(session, TransportMessageType.FINISH_SESSION_REQUEST);
        if (currentScreenId == null) {
            throw new WrongArgumentException("Нет currentScreenId.");
        }
        if (fieldBar == null) {
            throw new WrongArgumentException("Нет fieldBar.");
        }
        this.currentScreenId = currentScreenId;
        this.fieldBar = fieldBar;
    }

    public String getCurrentScreenId() {
        return currentScreenId;
    }

    public FieldBar getFieldBar() {
        return fieldBar;
    }

    @Override
    public String toString() {
        return "FinishSessionRequest{" +
                super.toString() +
                ",currentScreenId=" + currentScreenId +
                ", fieldBar=" + fieldBar +
                '}';
    }
}
