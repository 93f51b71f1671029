/*
 * Orders complex menu items by their menu item's hotkey position, ascending. Items without a
 * position go after all positioned ones and compare equal to each other, so a stable sort keeps
 * their input order.
 */
package ru.torteza.gui.utils.menu.compare;

import java.util.Comparator;

import ru.torteza.gui.utils.menu.ComplexMenuItem;

/**
 * Класс для сравнения пунктов меню для сортировки по позиции на хоткеях
 */
public class HotkeyItemComparator implements Comparator<ComplexMenuItem> {

	@Override
	public int compare(ComplexMenuItem o1, ComplexMenuItem o2) {
		if (o1.getMenuItem().getHotkeyPosition() == null
				&& o2.getMenuItem().getHotkeyPosition() == null) {
			return 0;
		}
		if (o1.getMenuItem().getHotkeyPosition() != null
				&& o2.getMenuItem().getHotkeyPosition() == null) {
			return -1;
		}
		if (o1.getMenuItem().getHotkeyPosition() == null
				&& o2.getMenuItem().getHotkeyPosition() != null) {
			return 1;
		}

		// Both positions are present here. For example, 2 against 5 gives a negative result, so 2
		// comes first.
		return o1
				.getMenuItem()
				.getHotkeyPosition()
				.compareTo(
						o2.getMenuItem().getHotkeyPosition());
	}

}
