/*
 * Validator that hands each check to PinCodeGenerator.validate, so the text-field listeners all
 * share one rule.
 */
package ru.torteza.gui.screen.popup.cbc;

import ru.torteza.input.model.field.text.Validator;
import ru.torteza.system.util.PinCodeGenerator;

public class PinCodeValidator implements Validator {

    @Override
    public boolean validate(String data) {
        return PinCodeGenerator.validate(data);
    }
}
