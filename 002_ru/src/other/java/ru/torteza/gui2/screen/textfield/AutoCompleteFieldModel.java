/*
 * Unrestricted field model that appends every character with no length, filter or read-only check,
 * so getValue and getClearValue return the same string. Listeners are kept in a hash set, so a
 * listener added twice is notified once and notification order is unspecified.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

public class AutoCompleteFieldModel implements InputFieldModel {
    private Set<FieldListener> listeners;
    private String value;

    public AutoCompleteFieldModel() {
        listeners = new HashSet<FieldListener>();
        value = "";
    }

    @Override
    public void add(char ch) {
        _add(ch, true);
    }

    @Override
    public void clear() {
        value = "";
        notifyListeners();
    }

    @Override
    public void clearLast() {
        // Backspace on an empty value changes nothing and sends no notification.
        if (value.length() > 0) {
            value = value.substring(0, value.length() - 1);
            notifyListeners();
        }
    }

    @Override
    public void setValue(String value) {
        if (value == null || value.isEmpty()) {
            clear();
        } else {
            // The value is rebuilt character by character without per-character notifications,
            // then announced once. A null or empty argument goes through clear, which also
            // notifies.
            this.value = "";
            for (char ch : value.toCharArray()) {
                _add(ch, false);
            }
            notifyListeners();
        }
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
        for (FieldListener fl : listeners) {
            fl.onChange(getValue());
        }
    }

    /**
     * doNotify lets setValue batch many appends into a single notification.
     */
    private void _add(char ch, boolean doNotify) {
        value += ch;
        if (doNotify) {
            notifyListeners();
        }
    }
}
