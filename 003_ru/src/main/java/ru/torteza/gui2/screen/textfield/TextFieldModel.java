/*
 * Holds a length-limited text entry wrapped in a fixed prefix and postfix, and takes each
 * character only if it fits and the filter allows it at its position. Listeners and getValue see
 * the decorated text, while getClearValue returns only what was typed. Read-only mode makes add,
 * clear and clearLast do nothing.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.input.model.field.text.Filter;

public class TextFieldModel implements InputFieldModel {

    private int maxlen;
    private String prefix, postfix;
    private boolean readOnly;
    private Filter filter;
    private String value;
    private Set<FieldListener> listeners;

    public TextFieldModel(int maxlen, String prefix, String postfix, boolean readOnly, Filter filter) {
        if (maxlen < 0) {
            throw new IllegalArgumentException("Maxlen count must be positive");
        }
        if (filter == null) {
            throw new NullPointerException("Filter is not specified");
        }
        this.maxlen = maxlen;
        // Null decorations become empty strings, so the length sum and the concatenation below
        // never meet null.
        this.prefix = prefix == null ? "" : prefix;
        this.postfix = postfix == null ? "" : postfix;
        this.readOnly = readOnly;
        this.filter = filter;
        this.listeners = new HashSet<>();
        this.value = "";
    }

    @Override
    public void add(char c) {
        if (readOnly) {
            return;
        }
        _add(c, true);
    }

    @Override
    public void clear() {
        if (readOnly) {
            return;
        }
        value = "";
        notifyListeners();
    }

    @Override
    public void clearLast() {
        if (readOnly) {
            return;
        }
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
        // Characters that fail the length or filter test are skipped while the rest are kept, and
        // listeners are told only once at the end.
        this.value = "";
        for (char c : value.toCharArray()) {
            _add(c, false);
        }
        notifyListeners();
    }

    @Override
    public String getValue() {
        return prefix + value + postfix;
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

    private void _add(char c, boolean f) {
        // maxlen also counts the prefix and postfix: with maxlen 10 and prefix "ab", at most 8
        // characters can be typed. The filter sees positions offset by the prefix, so the first
        // typed character is checked at position 2.
        if ((value.length() + prefix.length() + postfix.length() < maxlen) && filter.isAllowed(c, prefix.length() + value.length())) {
            value += c;
            if (f) {
                notifyListeners();

            }
        }
    }
}
