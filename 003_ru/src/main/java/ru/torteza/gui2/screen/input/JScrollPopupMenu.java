package ru.torteza.gui2.screen.input;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;

import ru.torteza.gui2.screen.textfield.AutoCompleteFieldModel;

/**
 * Всплывающий список подсказок автодополнения.
 */
public class JScrollPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	/**
	 * The popup opens over the input component it belongs to; the owner fills it with one menu
	 * item per suggestion of the field's model.
	 */
	public JScrollPopupMenu(Component invoker, AutoCompleteFieldModel model, ListCellRenderer renderer) {
		setInvoker(invoker);
	}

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
