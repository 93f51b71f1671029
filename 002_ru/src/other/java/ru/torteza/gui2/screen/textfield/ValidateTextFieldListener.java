/*
 * Sets a button's enabled state and an error label's visibility from a text field's validator. A
 * fallback pattern can still enable the button for values the validator rejects.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JLabel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.input.model.field.text.TextField;

public class ValidateTextFieldListener implements FieldListener {
    protected ClickButton button;
    protected JLabel errorLabel;
    protected TextField tf;

    public ValidateTextFieldListener(ClickButton button, JLabel errorLabel, TextField tf) {
        if (button == null) {
            throw new NullPointerException("ClickButton");
        }
        if (errorLabel == null) {
            throw new NullPointerException("JLabel");
        }
        if (tf == null) {
            throw new NullPointerException("TextField");
        }
        this.button = button;
        this.errorLabel = errorLabel;
        this.tf = tf;
    }

    @Override
    public void onChange(String value) {
        boolean valid = tf.getValidator().validate(value);
        // When validation fails and a non-empty fail regex exists, the button depends on whether
        // the whole value matches that regex. An invalid pattern or any other exception leaves it
        // disabled.
        if (!valid && tf.getFailRegex() != null && !tf.getFailRegex().isEmpty()) {
            try {
                button.setEnabled(value.matches(tf.getFailRegex()));
            } catch (Exception ex) {
                button.setEnabled(false);
            }
        } else {
            button.setEnabled(valid);
        }
        // The error label shows only once the value reaches the field's maximum length and is
        // still invalid, so shorter, unfinished input shows no error.
        errorLabel.setVisible(value.length() >= tf.getMaxLength() && !valid);
    }

}
