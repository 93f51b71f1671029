/*
 * Swing view of a dialog: message text, labeled ClickButtons that can be cleared, and the backing
 * JPanel.
 */
package ru.torteza.gui.screen.popup.dialog;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;

public interface DialogPanel {
	public void setMessage(String message);

	public ClickButton createButton(String text);

	public void resetButtons();

	public JPanel getPanel();
}
