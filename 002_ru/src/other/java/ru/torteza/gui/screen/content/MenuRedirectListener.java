/*
 * Passes redirect requests from content and banners on to a shared set of menu layer listeners.
 * Service redirects reach every listener, and only listeners that accept a banner id are given
 * one. Label redirects are first resolved to a service group by walking the menu, and that group
 * is then sent to every listener.
 */
package ru.torteza.gui.screen.content;

import java.util.Set;

import ru.torteza.gui.screen.menu.BannerMenuLayerListener;
import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;

public class MenuRedirectListener implements BannerRedirectListener, RedirectListener {

    private Set<MenuLayerListener> listeners;

    public MenuRedirectListener(Set<MenuLayerListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onRedirect(int serviceId) {
        for (MenuLayerListener mll : listeners) {
            mll.onRedirect(serviceId);
        }
    }

    /**
     * Listeners that do not accept a banner id still get the redirect, just without the banner id.
     */
    @Override
    public void onRedirect(int serviceId, Integer bannerId) {
        for (MenuLayerListener mll : listeners) {
            if (mll instanceof BannerMenuLayerListener) {
                BannerMenuLayerListener l = (BannerMenuLayerListener) mll;
                l.onRedirect(serviceId, bannerId);
            } else {
                mll.onRedirect(serviceId);
            }
        }
    }

    @Override
    public void toLabel(int label) {
        GroupByLabelVisitor visitor = new GroupByLabelVisitor(label);
        MenuUtils.processMenu(visitor);
        // If no menu group matches the label, no listener is notified.
        if (visitor.getServiceType() != null) {
            for (MenuLayerListener mll : listeners) {
                mll.onGroup(visitor.getServiceType());
            }
        }
    }

    @Override
    public void toLabel(int label, Integer bannerId) {
        // The banner id plays no part in label redirects.
        this.toLabel(label);
    }
}
