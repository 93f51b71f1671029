/*
 * Fans out menu redirect and label-jump events to a set of menu layer listeners. For banner
 * redirects, listeners that implement BannerMenuLayerListener also receive the banner id. All
 * other listeners get only the plain id.
 */
package ru.torteza.gui.screen.content;

import java.util.Set;

import ru.torteza.gui.screen.menu.BannerMenuLayerListener;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;

public class MenuRedirectListener implements BannerRedirectListener, RedirectListener {

    /**
     * Stored by reference, not copied, so each event iterates over whatever the set contains at
     * that moment.
     */
    private Set<MenuLayerListener> listeners;

    public MenuRedirectListener(Set<MenuLayerListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onRedirect(int id) {
        for (MenuLayerListener l : listeners) {
            l.onRedirect(id);
        }
    }

    @Override
    public void onRedirect(int id, Integer bannerId) {
        for (MenuLayerListener l : listeners) {
            if (l instanceof BannerMenuLayerListener) {
                BannerMenuLayerListener bl = (BannerMenuLayerListener) l;
                bl.onRedirect(id, bannerId);
            } else {
                l.onRedirect(id);
            }
        }
    }

    @Override
    public void toLabel(int label) {
        GroupByLabelVisitor gblv;
        // Walks the menu with a visitor built for this label. Listeners are told only when the
        // visitor reports a service type.
        MenuUtils.processMenu(gblv = new GroupByLabelVisitor(label));
        if (gblv.getServiceType() != null) {
            for (MenuLayerListener l : listeners) {
                l.onGroup(gblv.getServiceType());
            }
        }
    }

    @Override
    public void toLabel(int label, Integer bannerId) {
        // The banner id is dropped, so a label jump behaves the same with or without a banner.
        toLabel(label);
    }
}
