package ru.torteza.input.model.advanced.actions.validator.sequence;

import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * An action that takes the next number of a named sequence.
 */
public interface SequenceGenerator extends ActionElement {
}
