/*
 * Bordered date input: the pressed border is set before focus is reported, the resting border
 * returns on focus loss, and warnings tint the background pale red without storing the flag.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.input.model.field.date.DateField;

public class DateInputComponentB extends DateInputComponent {

    private final Border border;
    private final Border borderPress;

    public DateInputComponentB(JLabel component, DateField field, Object oValue,
            InputComponentListener listener, Border border, Border borderPress) {
        super(component, field, oValue, listener);

        this.border = border;
        this.borderPress = borderPress;
    }

    @Override
    public void getFocus() {
        // Set before super so the border is already in place when the listener is told.
        component.setBorder(borderPress);
        super.getFocus();
    }

    @Override
    public void onLostFocus() {
        component.setBorder(border);
        super.onLostFocus();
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
