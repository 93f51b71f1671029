/*
 * Callback contract for redirecting to a service id or to a numeric label.
 */
package ru.torteza.gui.screen.content;

public interface RedirectListener {
    void onRedirect(int serviceId);

    void toLabel(int label);

}
