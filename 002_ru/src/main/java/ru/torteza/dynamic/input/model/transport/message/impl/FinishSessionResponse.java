/*
 * Response to a finish-session request that adds a field bar to the base response data (session
 * number and error); nothing changes after construction.
 */
package ru.torteza.dynamic.input.model.transport.message.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.transport.message.ResponseMessage;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageError;
import ru.torteza.dynamic.input.model.transport.message.TransportMessageType;

public class FinishSessionResponse extends ResponseMessage {

    private final FieldBar fieldBar;

    /**
     * Создание ответа при завершении работы с сервером.
     */
    public FinishSessionResponse(Integer session, TransportMessageError error, FieldBar fieldBar) throws WrongArgumentException {
        // The message type is fixed here, so callers choose only the session, the error and the
        // field bar.
        super(session, TransportMessageType.FINISH_SESSION_RESPONSE, error);
        // There is no null check, unlike the request classes, so fieldBar may be null and
        // getFieldBar then returns null.
        this.fieldBar = fieldBar;
    }

    public FieldBar getFieldBar() {
        return fieldBar;
    }

    @Override
    public String toString() {
        return "FinishSessionResponse{" +
                super.toString() +
                ", fieldBar=" + fieldBar +
                "}";
    }
}
