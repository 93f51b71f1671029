package ru.torteza.input.model.field.text;

/**
 * Leaves the data as it is.
 */
public class VoidModificator implements Modificator {
    private static final long serialVersionUID = 1L;

    @Override
    public String modify(String data) {
        return data;
    }
}
