/*
 * Numeric input that, on losing focus with a blank or whitespace-only value, puts the field's
 * title back on the label as a placeholder, wrapped in bold colored HTML when a title color is
 * given.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentB2 extends NumericInputComponentB {

    private String titleColor;

    public NumericInputComponentB2(JLabel component, NumericField field,
            Object value, InputComponentListener listener, Border border, Border borderPress, String titleColor) {
        super(component, field, value, listener, border, borderPress);
        this.titleColor = titleColor;
    }

    @Override
    public void onLostFocus() {
        super.onLostFocus();
        // Only the label changes; the model stays empty, so putData still writes an empty text.
        if (model.getValue() == null || model.getValue().trim().isEmpty()) {
            component.setText((titleColor == null ? "" : "<html><b><font color=\"" + titleColor + "\">") + field.getTitle());
        }
    }

    @Override
    public InputFieldModel getModel() {
        return model;
    }

}
