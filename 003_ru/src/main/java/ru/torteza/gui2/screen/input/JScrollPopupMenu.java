package ru.torteza.gui2.screen.input;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Всплывающий список подсказок автодополнения.
 */
public class JScrollPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	public void clearItems() {
		removeAll();
	}

	/**
	 * The number of menu items in the list.
	 */
	public int getItemsCount() {
		int count = 0;
		for (Component c : getComponents()) {
			if (c instanceof JMenuItem) {
				count++;
			}
		}
		return count;
	}
}
