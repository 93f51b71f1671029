/*
 * A dialog set up through init with a message, timeout, DisplayedUserCase buttons and a UserCase,
 * which notifies added listeners.
 */
package ru.torteza.gui.screen.popup.dialog;

public interface DialogScreen extends DialogInterface {
    void init(String message, int timeout, DisplayedUserCase[] cases, UserCase run);

    void addListener(DialogListener listener);
}
