/*
 * Lists the dialog kinds as plain enum constants with no data or behavior of their own.
 */
package ru.torteza.gui.screen.popup.dialog;

public enum DialogType {
    Info,
    Error,
    ERRORDIALOG,
    Question,
    Custom,
    Warning,
    Selection
}
