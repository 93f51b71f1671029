/*
 * Delegates the whole check to PinCode.isValid, passing the string unchanged. It keeps no fields
 * of its own.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.util.PinCode;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CbcValidator implements Validator {

    public CbcValidator() {
    }

    @Override
    public boolean validate(String data) {
        return PinCode.isValid(data);
    }

    private static final long serialVersionUID = 1L;

}
