/*
 * Combines several validators so that text passes when any one of them accepts it.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrValidator implements Validator {

    private static final long serialVersionUID = 1L;
    private Validator[] validators;

    @JsonCreator
    public OrValidator(@JsonProperty("validators") Validator... validators) {
        // A null array is rejected at once. An empty array is allowed and makes validate return
        // false for every input.
        if (validators == null) {
            throw new NullPointerException("Validators is null");
        }
        this.validators = validators;
    }

    public Validator[] getValidators() {
        return validators;
    }

    public void setValidators(Validator[] validators) {
        this.validators = validators;
    }

    @Override
    public boolean validate(String data) {
        // Stops at the first validator that accepts, so the validators after it are not called.
        for (Validator v : validators) {
            if (v.validate(data)) {
                return true;
            }
        }
        return false;
    }

}
