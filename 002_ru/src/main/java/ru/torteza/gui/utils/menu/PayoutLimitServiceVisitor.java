/*
 * Menu visitor that collects, in visit order, the items whose service is marked for change. After
 * each item it returns true only while fewer than the limit items have been collected.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;

public class PayoutLimitServiceVisitor extends MenuVisitorAdapter {
    private List<MenuItem> candidates;
    private int limit;

    public PayoutLimitServiceVisitor(int limit) {
        this.limit = limit;
        candidates = new LinkedList<MenuItem>();
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        if(mi.getService().isUseForChange()) {
            candidates.add(mi);
        }
        // This check runs after the add, so with limit 3 the third match returns false. A limit of
        // zero or less returns false on the first item.
        if(candidates.size() < limit) {
            return true;
        }
        return false;
    }

    public List<MenuItem> getCandidates() {
        return candidates;
    }
}
