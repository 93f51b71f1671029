/*
 * Gathers the codes of services with the given provider type, plus their child services, into a
 * set with no duplicates. It returns true for every item and stores getCode values, not getId.
 */
package ru.torteza.gui.utils.menu;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

public class SearchMobileVisitor extends MenuVisitorAdapter {
    private ProviderType type;
    private Set<Integer> candidates;

    public SearchMobileVisitor(ProviderType type) {
        if(type == null) {
            throw new NullPointerException("ProviderType");
        }
        this.type = type;
        candidates = new HashSet<Integer>();
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        if(type.equals(mi.getService().getProviderType())) {
            candidates.add(mi.getService().getCode());
            // Child services are optional, so a null list adds nothing. Codes repeated across
            // items collapse into one entry in the HashSet.
            if(mi.getService().getChildServices() != null) {
                candidates.addAll(mi.getService().getChildServices());
            }
        }
        return true;
    }

    public Set<Integer> getCandidates() {
        return candidates;
    }
}
