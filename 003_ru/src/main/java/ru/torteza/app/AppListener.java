/*
 * Callback contract that AppEnvironment fans its events out to: opening screens by provider type,
 * menu item, numeric id or service type with optional parameter maps, plus locale changes,
 * advertising statistics and user actions.
 */
package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface AppListener {
    void open(ProviderType type);

    void open(ProviderType type, Map<String, Object> params);

    void open(MenuItem menuItem);

    void open(MenuItem menuItem, Map<String, Object> params);

    void open(Integer id);

    void open(ServiceType serviceType);

    void onLocaleChanged(Locale locale);

    /**
     * AppEnvironment has no method that calls onClose, and DefaultAppListener declares it final
     * with an empty body.
     */
    void onClose();

    void onAdvEvent(int id, AdvStatisticType type);

    void onAdvEvent(List<Integer> bi, AdvStatisticType advStatisticType);

    void onUserAction(String predefAction);
}
