/*
 * Accepts any non-null text with at least one character; a whitespace-only string such as " "
 * passes because only the length is checked.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotEmptyValidator implements Validator {
    private static final long serialVersionUID = 1L;
    
    @Override
    public boolean validate(String data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        return true;
    }
    
    public String toString() {
        return "EmptyValidator{ }";
    }
}
