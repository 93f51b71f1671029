/*
 * Enables or disables a button according to whether the validator accepts the field's current
 * value.
 */
package ru.torteza.gui2.screen.textfield;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.input.model.field.text.Validator;

public class ValidateUpdaterListener implements FieldListener {
    private ClickButton button;
    private Validator validator;

    public ValidateUpdaterListener(ClickButton button, Validator validator) {
        this.button = button;
        this.validator = validator;
    }

    @Override
    public void onChange(String value) {
        // This is re-evaluated on every change, so the button always reflects the latest value. A
        // null button or validator throws here, not in the constructor.
        button.setEnabled(validator.validate(value));
    }

}
