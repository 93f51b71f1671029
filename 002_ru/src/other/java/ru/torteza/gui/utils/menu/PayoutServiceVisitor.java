/*
 * Collects, in visit order, the menu items whose service is marked for change. Items blocked by
 * schedule, or whose state marks the button Hidden, are skipped. Item states are loaded once, at
 * construction. onMenuItem returns true for every item, so collection never stops early.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class PayoutServiceVisitor extends MenuVisitorAdapter {

	private List<MenuItem> candidates;
	private MenuItemState[] menuItemStates;

	public PayoutServiceVisitor() {
		// If loading fails, the exception is dropped and the array stays null. It is then passed
		// to StateUtil.getState as is.
		try {
			menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
		} catch (ReferenceException e) {}
		candidates = new LinkedList<MenuItem>();
	}

	@Override
	public boolean onMenuItem(MenuItem mi) {
		if(MenuUtils.isMenuItemBlockedSchedule(mi)) {
			return true;
		}
		MenuItemState mis = StateUtil.getState(mi, menuItemStates);
		// Only Hidden is skipped here, so an item whose state is Blocked can still become a
		// candidate.
		if(mis != null && mis.getButtonStatus() == ButtonStatus.Hidden) {
			return true;
		}
		if(mi.getService().isUseForChange()) {
			candidates.add(mi);
		}
		return true;
	}

	public List<MenuItem> getCandidates() {
		return candidates;
	}
}
