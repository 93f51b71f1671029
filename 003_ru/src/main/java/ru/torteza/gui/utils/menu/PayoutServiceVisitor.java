/*
 * Collects, in walk order, each menu item whose service is marked for change use, skipping items
 * closed by their schedule or whose state is Hidden; it never stops the walk.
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

/**
 * Поиск сервисов на выплату
 * @see MenuVisitor
 *
 */
public class PayoutServiceVisitor extends MenuVisitorAdapter {

    /* Список найденных услуг */
    private List<MenuItem> candidates;
    private MenuItemState[] menuItemStates;

    public PayoutServiceVisitor() {
        try {
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {
        }
        candidates = new LinkedList<MenuItem>();
    }

    public boolean onMenuItem(MenuItem mi) {
        // Items without schedules pass this check.
        if (MenuUtils.isMenuItemBlockedSchedule(mi)) {
            return true;
        }

        MenuItemState mis;
        if ((mis = StateUtil.getState(mi, menuItemStates)) != null && mis.getButtonStatus() == ButtonStatus.Hidden) {
            return true;
        }

        // Blocked state is not checked here, unlike the search visitors, so a Blocked item can
        // still become a candidate.
        if (mi.getService().isUseForChange()) {
            candidates.add(mi);
        }
        return true;
    }

    public List<MenuItem> getCandidates() {
        return candidates;
    }
}
