/*
 * Callbacks a menu layer raises for user actions: choosing an item or group, navigating by exit,
 * back or redirect, and changing language. It also covers requests for an offer, assistance, state
 * or a service search.
 */
package ru.torteza.gui.screen.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface MenuLayerListener {

    /**
     * CommonButtonListener supplies a SimpleCancelListener built on the pressed button as the exit
     * callback.
     */
    void onMenuItem(MenuItem item, Runnable exitCallback);

    void onGroup(ServiceType serviceType);

    void onGroup(int groupId);

    void onExit();

    void onBack();

    void onLanguage(String lang);

    void onOffer();

    void onAssistance();

    void onStateRequest();

    void onRedirect(int screenNo);

    void onServiceSearch();
}
