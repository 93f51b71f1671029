/*
 * Collects the menu items whose service id is in the given set, skipping items whose state is
 * Blocked or Hidden, and never stops the walk. getCandidates returns the live set.
 */
package ru.torteza.gui.utils.menu;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Поиск сервисов
 * @see MenuVisitor
 *
 */
public class PopularServiceVisitor extends MenuVisitorAdapter {

    private Set<Integer> list;
    private Set<MenuItem> candidates;
    private MenuItemState[] menuItemStates;

    public PopularServiceVisitor(Set<Integer> list) {
        // A null set is replaced by an empty one, so the walk then collects nothing.
        if (list == null) {
            list = new HashSet<Integer>();
        }
        this.list = list;

        // Insertion order follows the walk, and repeated visits of an equal item, as on a second
        // pass, add nothing.
        candidates = new LinkedHashSet<MenuItem>();

        try {
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {
        }
    }

    public boolean onMenuItem(MenuItem mi) {
        MenuItemState state;
        if ((state = StateUtil.getState(mi, menuItemStates)) != null &&
        	(state.getButtonStatus() == ButtonStatus.Blocked || state.getButtonStatus() == ButtonStatus.Hidden)){
            return true;
        }

        if (list.contains(mi.getService().getId())) {
            candidates.add(mi);
        }

        return true;
    }

    public Set<MenuItem> getCandidates() {
        return candidates;
    }
}
