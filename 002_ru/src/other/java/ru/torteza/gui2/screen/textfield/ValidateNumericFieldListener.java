/*
 * Reacts to numeric field changes by enabling a button when the field's validator accepts the
 * value. It shows an error label only when the value has the complete digit layout but is still
 * rejected.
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

    /**
     * All three collaborators are required, and each null is refused with a NullPointerException
     * naming the missing type.
     */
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
        if (nf.getDecimalCount() > 0) {
            // These counts are exact, not ranges. With 3 unit and 2 decimal digits, "123" and
            // "123.45" match but "12.5" does not, so partly typed input never shows the error.
            regex = "^\\d{" + nf.getUnitCount() + "}((\\.|,)\\d{" + nf.getDecimalCount() + "})?$";
        } else {
            regex = "^\\d{" + nf.getUnitCount() + "}$";
        }
    }

    @Override
    public void onChange(String value) {
        boolean valid = nf.getValidator().validate(value);
        button.setEnabled(valid);
        // The error label appears only for a value of full shape that the validator refuses, and
        // it hides again once the value is valid or incomplete.
        errorLabel.setVisible(value.matches(regex) && !valid);
    }

}
