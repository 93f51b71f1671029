/*
 * Numeric input model that accepts a typed character only if the resulting string still fits a
 * pattern built from the allowed integer and decimal digit counts, is not made only of zeros, and
 * passes the filter. A non-null separator adds editing shortcuts: a leading separator gets a 0 in
 * front of it, a lone 0 is replaced by the next digit, and typing 0 first appends the separator at
 * once. Read-only mode blocks add, clear and clearLast, but not a non-empty setValue. Listeners
 * receive the raw value.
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
    private Set<FieldListener> listeners;
    private Character separator;

    /**
     * Zero counts pass these checks, and only negative counts or a null filter are rejected. A
     * null separator turns off the separator rules in _add and clearLast.
     */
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
        // Example with unitCount 3 and decimalCount 2: "12", "12.5" and "123,45" match, while
        // "1234" and "1.234" do not. Either '.' or ',' is accepted as the decimal mark, whatever
        // the separator is.
        if (decimalCount > 0) {
            regex = "^\\d{1," + unitCount + "}((\\.|,)\\d{0," + decimalCount + "})?$";
        } else {
            // Integer-only pattern of one to unitCount digits, e.g. unitCount 4 accepts "1234" but
            // not "12345".
            regex = "^[0-9]{1}\\d{0," + (unitCount - 1) + "}$";
        }
        value = "";
        listeners = new HashSet<FieldListener>();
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
            //clear 0.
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
        // When read-only, a null or empty argument is ignored because clear is blocked, but a
        // non-empty value is still rebuilt. The rebuild runs _add silently, so a 0 is not followed
        // by an automatic separator, and rejected characters are dropped.
        if (value == null || value.isEmpty()) {
            clear();
        } else {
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

    private void _add(char ch, boolean doNotify) {
        // The candidate string is built separately, so value stays unchanged unless the final
        // isValid check passes.
        String newValue = value + ch;
        if (separator != null) {
            //start with separator: insert 0 before separator
            if (separator.toString().equals(newValue) && isValid('0', "0")) {
                newValue = "0" + newValue;
            } //start with 0: unless it's a separator, replace
            else if ("0".equals(value) && ch != '0' && ch != separator.charValue()) {
                newValue = String.valueOf(ch);
            } //separator after 0: insert separator
            else if ("0".equals(newValue)
                    && isValid(separator, "0" + separator.toString())) {
                //notify one time about 0. + separator
                if (doNotify)
                    newValue += separator.toString();
            }
        }
        // The check uses the typed character even when a zero or separator was inserted. A
        // rejected character leaves value untouched and notifies nobody.
        if (isValid(ch, newValue)) {
            value = newValue;
            if (doNotify)
                notifyListeners();
        }
    }

    private boolean isValid(char ch, String newValue) {
        // String.matches tests the whole string, so the zero rule refuses only values made
        // entirely of two or more zeros, such as "00". The filter is asked about ch at the old
        // value's length.
        return newValue.matches(regex) && !newValue.matches("^0{2,}")
                && filter.isAllowed(ch, value.length());
    }

}
