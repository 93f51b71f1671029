package ru.torteza.dynamic.input.model.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a screen or of a request, in order.
 */
public class FieldBar {
    private final List<Field> fields = new ArrayList<>();

    public void addField(Field field) {
        fields.add(field);
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "FieldBar{fields=" + fields + '}';
    }
}
