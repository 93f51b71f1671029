/*
 * Number field of a screen: a CommonField fixed to FieldType.NUMERIC that keeps the given string
 * as its value. It also holds optional lower and upper bounds and a flag marking it as the
 * purchase sum. The class only reads these back and prints them in toString.
 */
package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A number field with optional bounds; a field marked as the purchase sum gives the sum to pay.
 */
public class NumericField extends CommonField {
    /**
     * Float rather than float, so a missing bound is null; it stays null until something assigns
     * it.
     */
    private Float min;

    private Float max;

    /**
     * False unless assigned.
     */
    private boolean sumPurchase;

    public NumericField(final String code, final String title, final String value) throws WrongArgumentException {
        super(code, title, FieldType.NUMERIC, value);
    }

    public Float getMin() {
        return min;
    }

    public Float getMax() {
        return max;
    }

    public boolean isSumPurchase() {
        return sumPurchase;
    }

    @Override
    public String toString() {
        return "NumericField{" + super.toString() + ", min=" + min + ", max=" + max + ", sumPurchase=" + sumPurchase + '}';
    }
}
