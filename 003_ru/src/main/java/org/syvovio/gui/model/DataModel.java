/*
 * Holds listeners in registration order without duplicates; fireModelChanged skips the listener
 * that is the event's source.
 */
package org.syvovio.gui.model;

import java.util.ArrayList;
import java.util.List;

import org.syvovio.gui.GUIException;

/**
 * Общая часть моделей данных: список получателей изменений. Источник изменения своё же событие
 * не получает.
 */
public abstract class DataModel {

    private final List<ModelChangeListener> listeners = new ArrayList<ModelChangeListener>();

    public void addModelChangeListener(ModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeModelChangeListener(ModelChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireModelChanged(ModelChangeEvent event) throws GUIException {
        // Iterating a copy lets a listener add or remove listeners while the event is delivered;
        // an exception from one listener stops delivery to the rest.
        for (ModelChangeListener listener : new ArrayList<ModelChangeListener>(listeners)) {
            if (listener != event.getSource()) {
                listener.modelChanged(event);
            }
        }
    }
}
