package ru.torteza.input.model.advanced;

/**
 * Where a URL is opened, as the HTML link targets name them.
 */
public enum OpenUrlTarget {
    SELF, BLANK, PARENT, TOP
}
