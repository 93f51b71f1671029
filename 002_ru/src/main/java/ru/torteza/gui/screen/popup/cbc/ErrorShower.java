/*
 * Shows or hides an error label as the text field changes: the label appears only once exactly 16
 * characters are entered and the validator rejects them, and it stays hidden for any shorter or
 * longer value.
 */
package ru.torteza.gui.screen.popup.cbc;

import javax.swing.JLabel;

import ru.torteza.gui2.screen.textfield.FieldListener;
import ru.torteza.input.model.field.text.Validator;

public class ErrorShower implements FieldListener {

    private final JLabel errorLabel;
    private final Validator validator;

    public ErrorShower(JLabel errorLabel, Validator validator) {
        this.errorLabel = errorLabel;
        this.validator = validator;
    }

    @Override
    public void onChange(String value) {
        // A null label is tolerated, so the listener then does nothing.
        if (errorLabel != null) {
            errorLabel.setVisible(value.length() == 16 ? !validator.validate(value) : false);
        }
    }
}
