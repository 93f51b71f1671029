/*
 * Holds an unrestricted text value that grows one character at a time, shrinks from the end or is
 * replaced whole, and pushes each change to registered listeners.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

public class AutoCompleteFieldModel implements InputFieldModel {

    private String value;
    /**
     * A HashSet, so adding an equal listener twice keeps one entry, and the order in which
     * listeners are notified is unspecified.
     */
    private Set<FieldListener> listeners;

    public AutoCompleteFieldModel() {
        listeners = new HashSet<>();
        value = "";
    }

    @Override
    public void add(char c) {
        _add(c, true);
    }

    @Override
    public void clear() {
        value = "";
        notifyListeners();
    }

    @Override
    public void clearLast() {
        if (value.length() > 0) {
            value = value.substring(0, value.length() - 1);
            notifyListeners();
        }
    }

    @Override
    public void setValue(String value) {
        if (value == null || value.isEmpty()) {
            clear();
            return;
        }
        this.value = "";
        // Characters are appended without notifying, so listeners hear one change for the whole
        // string rather than one per character.
        for (char c : value.toCharArray()) {
            _add(c, false);
        }
        notifyListeners();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getClearValue() {
        return value;
    }

    @Override
    public void addListener(FieldListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyListeners() {
        for (FieldListener l : listeners) {
            l.onChange(getValue());
        }
    }

    /**
     * The flag decides whether listeners are told at once; only setValue passes false.
     */
    private void _add(char c, boolean f) {
        value += c;
        if(f) {
            notifyListeners();
        }

    }
}
