/*
 * Finds the MenuItemState for a service id by linear search over the array, returning the first
 * match, or null when the array is null or nothing matches.
 */
package ru.torteza.gui.screen.content.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class StateUtil {
	/**
	 * A null item, or an item without a service, yields null.
	 */
	public static MenuItemState getState(MenuItem menuItem, MenuItemState[] menuItemStates) {
		if (menuItem == null) return null;
		if (menuItemStates != null) {
			for (MenuItemState mis : menuItemStates) {
				if (menuItem.getService() != null && menuItem.getService().getId() == mis.getServiceId()) {
					return mis;
				}
			}
		}
		return null;
	}

	/**
	 * Every element of the array must be non-null, since each is dereferenced.
	 */
	public static MenuItemState getState(int serviceId, MenuItemState[] menuItemStates) {
		if (menuItemStates != null) {
			for (MenuItemState mis : menuItemStates) {
				if (serviceId == mis.getServiceId()) {
					return mis;
				}
			}
		}
		return null;
	}
}
