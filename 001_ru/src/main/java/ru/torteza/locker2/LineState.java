package ru.torteza.locker2;

/**
 * The outcome of opening a line: OPEN when the board opened it, CLOSED when it did not.
 */
public enum LineState {
    OPEN, CLOSED
}
