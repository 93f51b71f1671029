/*
 * Redirect callbacks like RedirectListener's, each also passing a nullable banner id.
 */
package ru.torteza.gui.screen.content;

public interface BannerRedirectListener {
    void onRedirect(int serviceId, Integer bannerId);


    void toLabel(int label, Integer bannerId);

}
