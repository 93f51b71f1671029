/*
 * Selector field of a screen: a CommonField fixed to FieldType.SELECTOR whose string value is
 * meant to be one of its elements, though nothing here checks that.
 */
package ru.torteza.dynamic.input.model.field.impl;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A field whose value is picked from a list of elements.
 */
public class SelectorField extends CommonField {
    /**
     * Created empty and never replaced. getElements returns this list itself, so choices are added
     * through it and it is never null.
     */
    private final List<SelectorElement> elements = new ArrayList<>();

    public SelectorField(final String code, final String title, final String value) throws WrongArgumentException {
        super(code, title, FieldType.SELECTOR, value);
    }

    public List<SelectorElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "SelectorField{" + super.toString() + ", elements=" + elements + '}';
    }
}
