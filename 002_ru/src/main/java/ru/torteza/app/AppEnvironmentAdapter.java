/*
 * Supplies an empty body for every AppEnvironmentListener callback. A subclass overrides just the
 * events it cares about and inherits do-nothing handlers for the rest. An instance added to
 * AppEnvironment as it stands ignores every broadcast.
 */
package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class AppEnvironmentAdapter implements AppEnvironmentListener{

    /**
     * Like every override here, this returns at once without touching its arguments, so null input
     * is accepted.
     */
    @Override
    public void open(ProviderType type) {
    }

    @Override
    public void open(ProviderType type, Map<String, Object> data) {
    }

    @Override
    public void open(MenuItem menuItem) {
    }
    
    @Override
    public void open(MenuItem menuItem, Map<String, Object> data) {
    }
    
    @Override
    public void open(Integer label) {
    }
    
    @Override
    public void open(ServiceType serviceType) {
    }

     
    @Override
    public void setLocale(Locale locale) {
    }
    
    @Override
    public void showInfo() {
    }

    @Override
    public void addAdvEvent(int id, AdvStatisticType type) {
    }
    
    @Override
    public void addAdvEvent( List<Integer> bi, AdvStatisticType advStatisticType) {
    }
    
    @Override
    public void onUserAction(String action) {
    }

}
