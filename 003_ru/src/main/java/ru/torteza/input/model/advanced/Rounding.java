package ru.torteza.input.model.advanced;

/**
 * How a calculated sum is rounded: not at all, to a whole unit, or to the smallest nominal.
 */
public enum Rounding {
    NONE, INTEGER, NOMINAL
}
