/*
 * Date input that uses the pressed border while it has focus, restores the normal border when
 * focus is lost, and paints a pale red background while a warning is set.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;

import ru.torteza.input.model.field.date.DateField;

public class DateInputComponentB extends DateInputComponent {

    private final Border border;
    private final Border borderPress;

    public DateInputComponentB(JLabel components, DateField field, Object value, InputComponentListener listener, Border border, Border pressBorder) {
        super(components, field, value, listener);
        this.border = border;
        this.borderPress = pressBorder;

    }

    @Override
    public void getFocus() {
        // The border changes before the base call, which notifies the listener.
        component.setBorder(borderPress);
        super.getFocus();
    }

    @Override
    public void onLostFocus() {
        component.setBorder(border);
        super.onLostFocus();
    }

    /**
     * This replaces the base method, so the warning field is not stored and only the background
     * shows the state.
     */
    @Override
    public void setWarning(boolean warning) {
        if (!warning) {
            component.setBackground(Color.WHITE);
        } else {
            component.setBackground(new Color(0xff, 0xe6, 0xe6));
        }
    }
}
