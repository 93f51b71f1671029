package ru.torteza.configurator;

/**
 * The type of the listeners LoadKeyDialog keeps. The dialog hands its result to LoadKeyTask
 * directly and calls no listener method, so the type declares none.
 */
public interface LoadKeyDialogListener {
}
