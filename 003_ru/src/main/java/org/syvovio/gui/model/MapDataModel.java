/*
 * Keeps screen values in a HashMap and registers views as listeners; each set, and each remove of
 * a present key, fires a MapChangeEvent.
 */
package org.syvovio.gui.model;

import java.util.HashMap;
import java.util.Map;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.View;

/**
 * Модель данных экрана: значения по строковым ключам. Привязанные представления получают
 * MapChangeEvent при каждом изменении, кроме изменений, сделанных ими самими.
 */
public class MapDataModel extends DataModel {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void addView(View view) {
        addModelChangeListener(view);
    }

    public void removeView(View view) {
        removeModelChangeListener(view);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) throws GUIException {
        setValue(null, key, value);
    }

    public void setValue(View source, String key, Object value) throws GUIException {
        // put gives null both for a new key and one that held null; the event fires even if the
        // value is unchanged.
        final Object oldValue = values.put(key, value);
        fireModelChanged(new MapChangeEvent(source, this, key, oldValue, value));
    }

    public void removeValue(View source, String key) throws GUIException {
        // An absent key fires nothing; a key held with null still does.
        if (values.containsKey(key)) {
            final Object oldValue = values.remove(key);
            fireModelChanged(new MapChangeEvent(source, this, key, oldValue, null));
        }
    }
}
