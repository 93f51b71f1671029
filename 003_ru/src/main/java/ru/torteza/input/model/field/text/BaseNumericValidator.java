package ru.torteza.input.model.field.text;

/**
 * Base of the check-digit validators: the data must be a non-empty string of digits before the
 * subclass checks it.
 */
public abstract class BaseNumericValidator implements Validator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate(String data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            if (!Character.isDigit(data.charAt(i))) {
                return false;
            }
        }
        return _validate(data);
    }

    public abstract boolean _validate(String data);
}
