/*
 * Date field of a screen: a CommonField fixed to FieldType.DATE that keeps the given string as its
 * value; a null code makes the constructor throw.
 */
package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A date field.
 */
public class DateField extends CommonField {

    public DateField(final String code, final String title, final String value) throws WrongArgumentException {
        super(code, title, FieldType.DATE, value);
    }

    @Override
    public String toString() {
        return "DateField{" + super.toString() + '}';
    }
}
