/*
 * Stores values in an ArrayList and, after each add, set or remove, fires a ListChangeEvent for
 * the single index touched, naming the calling view as source so that view is skipped.
 */
package org.syvovio.gui.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;

import org.syvovio.gui.GUIException;
import org.syvovio.gui.View;
import org.syvovio.gui.widgets.Item;

/**
 * Упорядоченный список значений для виджетов List и ComboBox.
 */
public class ListDataModel extends DataModel {

    private final List<Object> values = new ArrayList<Object>();

    public int getSize() {
        return values.size();
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    public int indexOf(Object value) {
        return values.indexOf(value);
    }

    public void addValue(Object value) throws GUIException {
        addValue(null, value);
    }

    public void addValue(View source, Object value) throws GUIException {
        values.add(value);
        if (value instanceof Item) {
            // An item re-set through revalidate() reloads its own row.
            ((Item) value).setOwningDataModel(this);
        }
        // The new value is last, so with 5 values after the add the event covers index 4 to 4.
        final int index = values.size() - 1;
        fireModelChanged(new ListChangeEvent(source, this, ListDataEvent.INTERVAL_ADDED, index, index));
    }

    /**
     * Replaces in place, so the size is kept; an index outside 0..size-1 throws before any event.
     */
    public void setValue(View source, int index, Object value) throws GUIException {
        values.set(index, value);
        fireModelChanged(new ListChangeEvent(source, this, ListDataEvent.CONTENTS_CHANGED, index, index));
    }

    public void removeValue(View source, Object value) throws GUIException {
        // Only the first equal value is removed; an absent value changes nothing and fires no
        // event.
        final int index = values.indexOf(value);
        if (index != -1) {
            values.remove(index);
            fireModelChanged(new ListChangeEvent(source, this, ListDataEvent.INTERVAL_REMOVED, index, index));
        }
    }
}
