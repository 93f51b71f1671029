/*
 * Numeric input that sets a pressed border on focus and passes its model and keyboard to the
 * listener. It restores the normal border when focus is lost and tints the background pale red
 * while a warning is set.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.input.model.field.numeric.NumericField;

public class NumericInputComponentB extends NumericInputComponent {

    private Border border;
    private Border borderPress;

    /**
     * The borders are assigned after super, which does not use them, so construction itself leaves
     * the label's border unchanged.
     */
    public NumericInputComponentB(JLabel component, NumericField field, Object value, InputComponentListener listener, Border border, Border borderPress) {
        super(component, field, value, listener);
        this.border = border;
        this.borderPress = borderPress;
    }


    @Override
    public void getFocus() {
        component.setBorder(borderPress);
        listener.onSelect(this, model, field.getKeyboard());
    }

    @Override
    public void onLostFocus() {
        component.setBorder(border);
    }

    @Override
    public void setWarning(boolean warning) {
        if (!warning) {
            component.setBackground(Color.WHITE);
        } else {
            component.setBackground(new Color(0xff, 0xe6, 0xe6));
        }
    }
}
