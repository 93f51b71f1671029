/*
 * Empty implementation of AppListener: every callback returns without doing anything, so a
 * subclass overrides only the events it needs while AppEnvironment can still call the rest.
 */
package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class DefaultAppListener implements AppListener {
    @Override
    public void open(ProviderType type) {
    }

    @Override
    public void open(ProviderType type, Map<String, Object> params) {
    }

    @Override
    public void open(MenuItem menuItem) {
    }

    @Override
    public void open(MenuItem menuItem, Map<String, Object> params) {
    }

    @Override
    public void open(Integer id) {
    }

    @Override
    public void open(ServiceType serviceType) {
    }

    @Override
    public void onLocaleChanged(Locale locale) {
    }

    /**
     * Declared final, so unlike the other callbacks a subclass cannot override onClose, and close
     * handling has to live elsewhere.
     */
    @Override
    public final void onClose() {
        //not support
    }

    @Override
    public void onAdvEvent(int id, AdvStatisticType type) {
    }

    @Override
    public void onAdvEvent(List<Integer> bi, AdvStatisticType advStatisticType) {
    }

    @Override
    public void onUserAction(String action) {
    }
}
