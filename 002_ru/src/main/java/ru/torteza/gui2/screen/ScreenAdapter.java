/*
 * Gives the ScreenListener callbacks declared here empty bodies, so a subclass overrides only the
 * events it handles. Every other event is silently ignored.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public abstract class ScreenAdapter implements ScreenListener {

    /**
     * The cancel listener is neither stored nor run here. A subclass that must react to
     * cancellation has to override this method.
     */
    @Override
    public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
    }

    @Override
    public void onLocale(Locale locale) {
    }

    @Override
    public void onRedirect(final int serviceId) {
    }

    @Override
    public void onRedirect(final MenuItem menuItem) {
    }

    @Override
    public void onRedirect(final ServiceType serviceType) {
    }

    @Override
    public void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
    }

    @Override
    public void onRequest(String arg) {
    }
}
