/*
 * Picks the menu items whose service id appears in the given set, in first-visit order and without
 * duplicates. Items whose state is Blocked or Hidden are skipped. States are read once, at
 * construction. A null id set is replaced by an empty one, in which case nothing is picked. Every
 * call returns true.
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

public class PopularServiceVisitor extends MenuVisitorAdapter {
    private Set<Integer> list;
    private Set<MenuItem> candidates;
    private MenuItemState[] menuItemStates;

    public PopularServiceVisitor(Set<Integer> list) {
        if(list == null) {
            list = new HashSet<Integer>();
        }
        this.list = list;
        candidates = new LinkedHashSet<MenuItem>();
        // A ReferenceException leaves the states array null, and StateUtil.getState receives it
        // that way.
        try {
            menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
        } catch (ReferenceException e) {}
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        MenuItemState state = StateUtil.getState(mi, menuItemStates);
        // A null state means no restriction, so the item is still checked against the id set.
        if (state != null && (state.getButtonStatus() == ButtonStatus.Blocked || state.getButtonStatus() == ButtonStatus.Hidden)) {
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
