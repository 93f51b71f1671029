/*
 * Reacts to each numeric field change by enabling the button only when the field's validator
 * accepts the value. It shows the error label once the value is fully typed but still rejected.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JLabel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.input.model.field.numeric.NumericField;

public class ValidateNumericFieldListener implements FieldListener {

    protected ClickButton button;
    protected JLabel errorLabel;
    protected NumericField nf;
    protected String regex;

    public ValidateNumericFieldListener(ClickButton button, JLabel errorLabel, NumericField nf) {
        if (button == null) {
            throw new NullPointerException("ClickButton");
        }
        if (errorLabel == null) {
            throw new NullPointerException("JLabel");
        }
        if (nf == null) {
            throw new NullPointerException("NumericField");
        }
        this.button = button;
        this.errorLabel = errorLabel;
        this.nf = nf;
        // Unlike the input pattern, these counts are exact: with 3 units and 2 decimals, "123" and
        // "123.45" count as complete, but "12.3" does not.
        if (nf.getDecimalCount() > 0) {
            this.regex = "^\\d{" + nf.getUnitCount() + "}((\\.|,)\\d{" + nf.getDecimalCount() + "})?$";
        } else {
            this.regex = "^\\d{" + nf.getUnitCount() + "}$";
        }
    }

    @Override

    public void onChange(String value) {
        boolean valid = nf.getValidator().validate(value);
        button.setEnabled(valid);
        errorLabel.setVisible((value.matches(regex)) && !valid);
    }
}
