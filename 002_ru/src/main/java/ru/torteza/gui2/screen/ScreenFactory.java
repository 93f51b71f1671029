/*
 * Creates a screen for the given type name.
 */
package ru.torteza.gui2.screen;

public interface ScreenFactory {
    CommonScreen create(String type);
}
