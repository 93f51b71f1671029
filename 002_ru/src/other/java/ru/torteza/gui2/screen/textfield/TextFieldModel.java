/*
 * Free-text field model whose typed value sits between a fixed prefix and postfix. Listeners and
 * getValue see the decorated string, while getClearValue returns only what was typed. Each
 * appended character must keep the decorated length under maxlen and must pass the filter at its
 * position within the decorated string. Read-only mode blocks add, clear and clearLast, but a
 * non-empty setValue still rebuilds the value.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.input.model.field.text.Filter;

public class TextFieldModel implements InputFieldModel {
    private int maxlen;
    private String prefix;
    private String postfix;
    private boolean readOnly;
    private Filter filter;
    private String value;
    private Set<FieldListener> listeners;

    /**
     * Zero is allowed, and then no character can ever be added.
     */
    public TextFieldModel(int maxlen, String prefix, String postfix, boolean readOnly, Filter filter) {
        if (maxlen < 0) {
            throw new IllegalArgumentException("Maxlen count must be positive");
        }
        if (filter == null) {
            throw new NullPointerException("Filter is not specified");
        }
        this.maxlen = maxlen;
        // A null prefix or postfix becomes an empty string, so the length arithmetic and
        // concatenation below need no null checks.
        this.prefix = prefix == null ? "" : prefix;
        this.postfix = postfix == null ? "" : postfix;
        this.readOnly = readOnly;
        this.filter = filter;
        listeners = new HashSet<FieldListener>();
        value = "";
    }

    @Override
    public void add(char ch) {
        if (!readOnly) {
            _add(ch, true);
        }
    }

    @Override
    public void clear() {
        if (!readOnly) {
            value = "";
            notifyListeners();
        }
    }

    @Override
    public void clearLast() {
        if (!readOnly && value.length() > 0) {
            value = value.substring(0, value.length() - 1);
            notifyListeners();
        }
    }

    @Override
    public void setValue(String value) {
        if (value == null || value.isEmpty()) {
            clear();
        } else {
            // Characters are replayed silently through _add, so anything over the length limit or
            // refused by the filter is dropped. Listeners then get one notification with the
            // result.
            this.value = "";
            for (char ch : value.toCharArray()) {
                _add(ch, false);
            }
            notifyListeners();
        }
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
        for (FieldListener fl : listeners) {
            fl.onChange(getValue());
        }
    }

    private void _add(char ch, boolean doNotify) {
        // The decorated length must be below maxlen before appending. E.g. maxlen 10 with prefix
        // "+7" and no postfix allows at most 8 typed characters. The filter index counts the
        // prefix, so the first typed character is checked at position 2 in that case.
        if (value.length() + prefix.length() + postfix.length() < maxlen
                && filter.isAllowed(ch, prefix.length() + value.length())) {
            value += ch;
            if (doNotify) {
                notifyListeners();
            }
        }
    }
}
