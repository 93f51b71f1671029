package ru.torteza.input.model.field.autocomplete;

/**
 * Order of autocomplete suggestions: by name, or by how often each was chosen.
 */
public enum AutoCompleteOrderType {
    NAME, RATE
}
