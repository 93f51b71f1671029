/*
 * Collects, in visit order, the ids of services whose provider type equals the one given at
 * construction. Duplicates are kept because a list is used, and onMenuItem returns true for every
 * item.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

public class ProviderTypeVisitor extends MenuVisitorAdapter {
    private ProviderType type;
    private List<Integer> candidates;

    public ProviderTypeVisitor(ProviderType type) {
        if(type == null) {
            throw new NullPointerException("ProviderType");
        }
        this.type = type;
        candidates = new LinkedList<Integer>();
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        // The constructor check makes type non-null, so equals is safe to call on it. A service
        // with a null provider type simply does not match.
        if(type.equals(mi.getService().getProviderType())) {
            candidates.add(mi.getService().getId());
        }
        return true;
    }

    public List<Integer> getCandidates() {
        return candidates;
    }
}
