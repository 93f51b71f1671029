/*
 * Callbacks a screen uses to report back: a named action with its data map and an error callback,
 * a locale change, redirects, popup requests and plain string requests.
 */
package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface ScreenListener {

    void onAction(String action, Map<String, Object> data, Runnable onErrorRunnable);

    void onLocale(Locale locale);

    /**
     * Three onRedirect overloads choose the target by argument type: screen number, service type
     * or menu item.
     */
    void onRedirect(int screenNo);

    void onRedirect(ServiceType serviceType);

    void onRedirect(MenuItem menuItem);

    void showPopup(ScreenDescription screenDescription, ScreenInit init, ScreenListener listener);

    void onRequest(String value);
}
