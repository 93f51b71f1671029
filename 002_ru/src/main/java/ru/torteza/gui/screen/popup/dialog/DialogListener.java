/*
 * Callback receiving the UserCase with which a dialog closed.
 */
package ru.torteza.gui.screen.popup.dialog;

public interface DialogListener {
	public void dialogClosed(UserCase value);
}
