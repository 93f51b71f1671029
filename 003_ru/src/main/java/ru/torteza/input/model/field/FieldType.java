package ru.torteza.input.model.field;

/**
 * Kind of an input field; each Field subclass sets its own.
 */
public enum FieldType {
    Letter, Numeric, Selector, Date, Set, Info, CheckBox, Placeholder, AutoComplete, DependentSelector, Table
}
