package ru.torteza.input.model.field.text;

/**
 * Rejects every input; stands where a validator could not be created.
 */
public class NegationValidator implements Validator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate(String data) {
        return false;
    }
}
