/*
 * Declares an empty interface that serves only as a marker type.
 */
package ru.torteza.gui.screen;

public interface FormField {
}
