/*
 * Abstract base for keyboard fields that only stores configuration. Every property is a plain
 * getter and setter over a protected field, with no checks or side effects, so the code that uses
 * the field decides what each setting means. The protected constructor means only subclasses are
 * created. NON_NULL drops unset object properties from JSON output, but readOnly, a primitive, is
 * always written.
 */
package ru.torteza.input.model.field;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.Validator;

/**
 * A field typed in from a keyboard: its value, the keyboard, and the validator, filter,
 * modificator and formatters applied to what is typed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class InputField extends IdentityField {

    public static final long serialVersionUID = 0L;

    /**
     * Held apart from defaultValue and exampleValue; nothing in this class copies one into
     * another, so each must be set on its own.
     */
    protected String value;
    protected String defaultValue;
    protected String exampleValue;
    /**
     * False by default; setValue does not check it, so the setter still changes the value of a
     * read-only field.
     */
    protected boolean readOnly;
    /**
     * Kept as raw pattern text and not compiled or checked here, so a bad pattern shows up only
     * where it is used.
     */
    protected String failRegex;
    protected Keyboard keyboard;
    protected Validator validator;
    protected Modificator modificator;
    protected Filter filter;
    /**
     * Two separate Formatter slots of the same type; setting one leaves the other unchanged.
     */
    protected Formatter formatter;
    protected Formatter dataFormatter;

    protected InputField() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getExampleValue() {
        return exampleValue;
    }

    public void setExampleValue(String exampleValue) {
        this.exampleValue = exampleValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getFailRegex() {
        return failRegex;
    }

    public void setFailRegex(String failRegex) {
        this.failRegex = failRegex;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public Modificator getModificator() {
        return modificator;
    }

    public void setModificator(Modificator modificator) {
        this.modificator = modificator;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public Formatter getDataFormatter() {
        return dataFormatter;
    }

    public void setDataFormatter(Formatter dataFormatter) {
        this.dataFormatter = dataFormatter;
    }
}
