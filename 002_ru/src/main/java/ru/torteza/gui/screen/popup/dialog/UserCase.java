/*
 * The results a dialog can report: the Ok or Cancel button choices, or Timeout.
 */
package ru.torteza.gui.screen.popup.dialog;

public enum UserCase {
    Ok, Cancel, Timeout
}
