package ru.torteza.dynamic.input.model.field;

import ru.torteza.dynamic.input.model.ModelElement;
import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * A value on a screen, sent by the server with its type and read back with the value entered.
 */
public abstract class Field extends ModelElement {
    private final FieldType type;

    private Object value;

    public Field(final String code, final String title, final FieldType type, final Object value) throws WrongArgumentException {
        super(code, title);
        if (type == null) {
            throw new WrongArgumentException("Нет type.");
        }
        this.type = type;
        this.value = value;
    }

    public FieldType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString() + ", type=" + type + ", value=" + value;
    }
}
