package ru.torteza.dynamic.input.model.field;

/**
 * Kind of a field; the "type" value of a field in the JSON picks the class it is read into.
 */
public enum FieldType {
    TEXT,
    NUMERIC,
    SELECTOR,
    DATE,
    SIMPLE;
}
