package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A plain code, title and value, as sent to the server with a request or returned at the end of a
 * session.
 */
public class SimpleField extends Field {

    public SimpleField(final String code, final String title, final String value) throws WrongArgumentException {
        super(code, title, FieldType.SIMPLE, value);
    }

    @Override
    public String toString() {
        return "SimpleField{" + super.toString() + '}';
    }
}
