/*
 * Base for watchdogs that deliver events: addListener records listeners, and notifyListeners hands
 * the same event object to every registered listener.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashSet;
import java.util.Set;

public abstract class EventDispatcher implements WatchDog {
    private Set<EventListener> listeners;

    @Override
    public final void addListener(EventListener listener) {
        // Created lazily, so notifyListeners returns early until someone registers; the HashSet
        // keeps one entry per listener and gives no delivery order.
        if(listeners == null) listeners = new HashSet<>();
        listeners.add(listener);
    }

    public final void notifyListeners(final EventListener.EventData event) {
        if(listeners == null) return;
        for(EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
