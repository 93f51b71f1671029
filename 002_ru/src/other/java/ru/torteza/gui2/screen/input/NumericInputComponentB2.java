/*
 * Numeric input that, once focus is lost, shows the field title in place of an empty value, in
 * bold with titleColor when one is given.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentB2 extends NumericInputComponentB {

    private String titleColor;
    public NumericInputComponentB2(JLabel component, NumericField field, Object value, InputComponentListener listener, Border border, Border borderPress, String titleColor) {
        super(component, field, value, listener, border, borderPress);
        this.titleColor = titleColor;
    }

    @Override
    public void onLostFocus() {
        super.onLostFocus();
        // Only null or blank values are replaced, and the model keeps its value, so the title is
        // display only. With titleColor "red" the label gets an HTML bold red title; with null it
        // gets the plain title.
        if (model.getValue() == null || model.getValue().trim().isEmpty())
            component.setText((titleColor == null ? "" : "<html><b><font color=\"" + titleColor + "\">") + field.getTitle());
    }

    /**
     * Returns the base model unchanged.
     */
    @Override
    public InputFieldModel getModel() {
        return super.getModel();
    }
}
