/*
 * Checks entered PIN text by delegating to PinGenerator.isValid, so both activation and error
 * display use one rule.
 */
package ru.torteza.gui.screen.popup.cbc;

import ru.torteza.input.model.field.text.Validator;
import ru.torteza.system.util.PinGenerator;

public class PinCodeValidator implements Validator {

	@Override
	public boolean validate(String text) {
		return PinGenerator.isValid(text);
	}

}
