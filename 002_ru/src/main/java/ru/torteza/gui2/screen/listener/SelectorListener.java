/*
 * Callback for a chosen selector item, given the item and the button that triggered it.
 */
package ru.torteza.gui2.screen.listener;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;

public interface SelectorListener {
	public void onSelect(ComboBoxItem item, JButton button);
}
