package ru.torteza.hardware.currency.set;

/**
 * Callback that takes no arguments and returns nothing, run through execute.
 */
public interface Action2 {
    void execute();
}
