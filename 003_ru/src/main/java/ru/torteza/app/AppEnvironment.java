/*
 * Process-wide event hub. A single eagerly created instance keeps a set of AppListener objects and
 * forwards each open, locale, advertising and user-action call to every registered listener in
 * turn. Callers obtain it through getInstance, register listeners with addListener, then fire
 * events. A call made before any listener is added does nothing, and listeners receive the
 * arguments exactly as passed, with no checks.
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

public class AppEnvironment {
    /**
     * Created during class initialization, so getInstance never returns null, and the private
     * constructor prevents other instances.
     */
    private final static AppEnvironment instance = new AppEnvironment();
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order in which
     * listeners are notified is not defined.
     */
    private final Set<AppListener> listeners = new HashSet<AppListener>();

    private AppEnvironment() {
    }

    public static AppEnvironment getInstance() {
        return instance;
    }

    public void addListener(AppListener listener) {
        // Null is ignored here, so the loops below never call a method on a null element.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void open(ProviderType type) {
        for (AppListener listener : listeners) {
            listener.open(type);
        }
    }

    public void open(ProviderType type, Map<String, Object> params) {
        for (AppListener listener : listeners) {
            listener.open(type, params);
        }
    }

    public void open(MenuItem menuItem) {
        for (AppListener listener : listeners) {
            listener.open(menuItem);
        }
    }

    public void open(MenuItem menuItem, Map<String, Object> params) {
        for (AppListener listener : listeners) {
            listener.open(menuItem, params);
        }
    }

    public void open(Integer id) {
        for (AppListener listener : listeners) {
            listener.open(id);
        }
    }

    public void open(ServiceType serviceType) {
        for (AppListener listener : listeners) {
            listener.open(serviceType);
        }
    }

    /**
     * Does not store the locale; it only notifies listeners through onLocaleChanged.
     */
    public void setLocale(Locale locale) {
        for (AppListener listener : listeners) {
            listener.onLocaleChanged(locale);
        }
    }

    public void showInfo() {
        for (AppListener listener : listeners) {

        }
    }

    public void addAdvEvent(int id, AdvStatisticType type) {
        for (AppListener listener : listeners) {
            listener.onAdvEvent(id, type);
        }    	
    }

    public void addAdvEvent(List<Integer> bi, AdvStatisticType type) {
        for (AppListener listener : listeners) {
            listener.onAdvEvent(bi, type);
        }    	
    }

    /**
     * Passes the string unchanged to onUserAction of each listener.
     */
    public void onUserAction(String COMPLAINT) {
        for (AppListener listener : listeners) {
            listener.onUserAction(COMPLAINT);
        }    	
    }
}
