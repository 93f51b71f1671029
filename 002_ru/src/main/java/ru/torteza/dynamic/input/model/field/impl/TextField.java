/*
 * Text field of a screen: a CommonField fixed to FieldType.TEXT that keeps the given string as its
 * value. It also holds prefix, postfix, maximum length and regular expression, which the class
 * only returns and prints.
 */
package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A text field, checked against a regular expression.
 */
public class TextField extends CommonField {
    private String prefix;

    private String postfix;

    /**
     * Integer rather than int, so null can stand for no length limit.
     */
    private Integer maxLength;

    /**
     * Only stored and returned; no value is matched against it in this class.
     */
    private String regex;

    public TextField(final String code, final String title, final String value) throws WrongArgumentException {
        super(code, title, FieldType.TEXT, value);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public String getRegex() {
        return regex;
    }

    @Override
    public String toString() {
        return "TextField{" + super.toString() + ", prefix=" + prefix + ", postfix=" + postfix
                + ", maxLength=" + maxLength + ", regex=" + regex + '}';
    }
}
