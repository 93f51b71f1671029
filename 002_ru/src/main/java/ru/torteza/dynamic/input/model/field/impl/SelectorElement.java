package ru.torteza.dynamic.input.model.field.impl;

/**
 * One choice of a selector field: the title shown and the value sent back.
 */
public class SelectorElement {
    private final String title;

    private final String value;

    public SelectorElement(final String title, final String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SelectorElement{title=" + title + ", value=" + value + '}';
    }
}
