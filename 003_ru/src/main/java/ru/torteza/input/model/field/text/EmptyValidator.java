package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Проверка достоверности новых данных, проверка что данные null или пусты
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmptyValidator implements Validator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate(String data) {
        // True only for null or "". A string of spaces counts as non-empty and fails.
        return !(data != null && !data.isEmpty());
    }

    @Override
    public String toString() {
        return "EmptyValidator{ }";
    }
}
