/*
 * Holds a numeric entry built key by key. A character is accepted only when the resulting text
 * still matches a pattern of whole and fractional digit counts and the supplied filter allows it.
 * Both typing and setValue go through _add, which also rewrites leading zeros and a leading
 * separator. Each accepted change is pushed to the listeners. Read-only mode ignores add, clear
 * and clearLast.
 */
package ru.torteza.gui2.screen.textfield;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.input.model.field.text.Filter;

public class NumericFieldModel implements InputFieldModel {

    private boolean readOnly;
    private Filter filter;
    private String regex;
    private String value;
    private Character separator;
    private Set<FieldListener> listeners;

    public NumericFieldModel(int unitCount, int decimalCount, boolean readOnly, Filter filter, Character separator) {
        if (decimalCount < 0) {
            throw new IllegalArgumentException("Decimal count must be positive");
        }
        if (unitCount < 0) {
            throw new IllegalArgumentException("Unit count must be positive");
        }
        if (filter == null) {
            throw new NullPointerException("Filter is not specified");
        }
        this.readOnly = readOnly;
        this.filter = filter;
        this.separator = separator;
        // With unitCount 3 and decimalCount 2, the pattern accepts 1 to 3 digits, optionally
        // followed by a dot or comma and up to 2 more digits, for example "123.4" or "5,".
        if (decimalCount > 0) {
            this.regex = "^\\d{1," + unitCount + "}((\\.|,)\\d{0," + decimalCount + "})?$";
        } else {
            this.regex = "^[0-9]{1}\\d{0," + (unitCount - 1) + "}$";
        }
        this.value = "";
        this.listeners = new HashSet<>();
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
            // Typing 0 into an empty field yields "0" plus the separator in one step, so a single
            // correction removes both instead of leaving a lone zero.
            if (separator != null && ("0" + separator.toString()).equals(value)) {
                value = "";
            } else {
                value = value.substring(0, value.length() - 1);
            }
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

    private void _add(char c, boolean f) {
        String newValue = value + c;

        // With separator '.', typing '.' into an empty field gives "0.", and typing '5' over a
        // value of "0" replaces it with "5". During live typing, a '0' in an empty field becomes
        // "0." straight away; setValue passes false, so it keeps a bare "0".
        if (separator != null) {
            if (separator.toString().equals(newValue) && isValid('0', "0")) {
                newValue = "0" + newValue;
            } else if ("0".equals(value) && c != '0' && c != separator.charValue()) {
                newValue = String.valueOf(c);
            } else if ("0".equals(newValue) && isValid(separator, "0" + separator.toString()) && f) {
                newValue += separator.toString();
            }
        }

        if (isValid(c, newValue)) {
            value = newValue;
            if (f) {
                notifyListeners();
            }
        }
    }

    /**
     * matches() tests the whole string, so "00" is refused while "007" is left to the main
     * pattern. The filter receives the character and the current length before it is appended.
     */
    private boolean isValid(char c, String value) {
        return value.matches(regex) && !value.matches("^0{2,}") && filter.isAllowed(c, this.value.length());

    }
}
