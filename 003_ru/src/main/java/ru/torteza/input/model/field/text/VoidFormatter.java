package ru.torteza.input.model.field.text;

/**
 * Shows the data as it is.
 */
public class VoidFormatter implements Formatter {
    private static final long serialVersionUID = 1L;

    @Override
    public String format(String data) {
        return data;
    }
}
