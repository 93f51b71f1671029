/*
 * Declares the callbacks that AppEnvironment relays to each registered listener: opening something
 * by provider type, menu item, integer label or service type, optionally with a data map, plus
 * locale changes, info display, advertising statistic events and user actions.
 */
package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface AppEnvironmentListener {
    void open(ProviderType type);

    void open(ProviderType type, Map<String, Object> data);

    void open(MenuItem menuItem);

    void open(MenuItem menuItem, Map<String, Object> data);

    void open(Integer label);

    void open(ServiceType serviceType);
    
    void setLocale(Locale locale);
    
    void showInfo();

    void addAdvEvent(int id, AdvStatisticType type);
    
    void addAdvEvent(List<Integer> bi, AdvStatisticType type);
    
    void onUserAction(String action);
}
