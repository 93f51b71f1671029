/*
 * Broadcasts application events to a set of listeners through one shared instance. Code registers
 * AppEnvironmentListener implementations with addListener. Each public method then calls the
 * same-named callback on every registered listener, passing its arguments unchanged. With no
 * listeners, every call does nothing. No result is collected, and an exception thrown by one
 * listener ends the loop, so the remaining listeners miss that event.
 */
package ru.torteza.app;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Represents configurable application environment:
 * different applications variants running on the terminal
 * 
 * Provides interfaces for all possible communications
 * with the variating part of the application
 */
public class AppEnvironment {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AppEnvironment instance = new AppEnvironment();

    /**
     * A HashSet, so a listener equal to one already added is stored only once, and the order in
     * which listeners are called is not defined.
     */
    private final Set<AppEnvironmentListener> listeners = new HashSet<AppEnvironmentListener>();
    
    public static AppEnvironment getInstance() {
        return instance;
    }

    public void addListener(AppEnvironmentListener listener){
        // Null is dropped here so the broadcast loops can call each element without checks.
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    public void open(ProviderType type){
        for (AppEnvironmentListener ael : listeners) {
            ael.open(type);
        }
    }

    public void open(ProviderType type, Map<String, Object> data) {
        for (AppEnvironmentListener ael : listeners) {
            ael.open(type, data);
        }
    }
    
    public void open(MenuItem menuItem){
        for (AppEnvironmentListener ael : listeners) {
            ael.open(menuItem);
        }
    }
    
    public void open(MenuItem menuItem, Map<String, Object> data) {
        for (AppEnvironmentListener ael : listeners) {
            ael.open(menuItem, data);
        }
    }
    
    public void open(Integer label) {
        for (AppEnvironmentListener ael : listeners) {
            ael.open(label);
        }
    }
    
    public void open(ServiceType serviceType){
        for (AppEnvironmentListener ael : listeners) {
            ael.open(serviceType);
        }
    }
        
    public void setLocale(Locale locale) {
        for (AppEnvironmentListener ael : listeners) {
            ael.setLocale(locale);
        }
    }
   
    public void showInfo() {
        for (AppEnvironmentListener ael : listeners) {
            ael.showInfo();
        }
    }
 
    public void addAdvEvent(int id, AdvStatisticType type) {
        for (AppEnvironmentListener ael : listeners) {
            ael.addAdvEvent(id, type);
        }
    }
    
    /**
     * The whole list goes to each listener as one call; it is not split into single ids.
     */
    public void addAdvEvent(List<Integer> bi, AdvStatisticType type) {
        for (AppEnvironmentListener ael : listeners) {
            ael.addAdvEvent(bi, type);
        }
    }
    
    /**
     * pass user's action to all listeners
     * @param COMPLAINT - user's action
     */
    public void onUserAction(final String COMPLAINT) {
        for (AppEnvironmentListener ael : listeners) {
            ael.onUserAction(COMPLAINT);
        }
    }
}
