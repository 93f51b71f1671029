/*
 * Combines several validators with logical AND. validate hands the same string to each held
 * validator in array order and returns false at the first rejection, so later validators are not
 * called. The constructor refuses a null array, but setValidators stores whatever it is given.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Валидатор производит проверку новых значений по всем заданным валидаторам.
 * Если любое значение не удовлетворяет валидаторам, то все значение считается некорректным.
 **/
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AndValidator implements Validator {
    private static final long serialVersionUID = 1L;

    private Validator[] validators;

    @JsonCreator
    public AndValidator(@JsonProperty("validators") Validator... validators) {
        if (validators == null)
            throw new NullPointerException("Validators is null");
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

        // An empty array accepts every input, because the loop body never runs and true is
        // returned.
        for (Validator validator : validators) {
            if (!validator.validate(data))
                return false;
        }
        return true;
    }

}
