/*
 * Autocomplete input with visual state: a pressed border while it has focus, the normal border
 * after focus is lost, and a pale red background while a warning is set.
 */
package ru.torteza.gui2.screen.input;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public class AutoCompleteComponentB extends AutoCompleteInputComponent {

    private Border border;
    private Border borderPress;

    public AutoCompleteComponentB(JLabel component, AutoCompleteField field, Object value, InputComponentListener listener, ListCellRenderer renderer, Border border, Border borderPress) {
        super(component, field, value, listener, renderer);
        this.border = border;
        this.borderPress = borderPress;
    }

    @Override
    public void getFocus() {
        // super.getFocus runs the suggestion search first, so the popup is refreshed before the
        // listener learns of the selection.
        super.getFocus();
        component.setBorder(borderPress);
        listener.onSelect(this, model, field.getKeyboard());
    }

    @Override
    public void onLostFocus() {
        component.setBorder(border);
    }

    @Override
    public void setWarning(boolean warning) {
        // This replaces the base method, so the warning field is not updated and only the
        // background shows the state.
        if (!warning) {
            component.setBackground(Color.WHITE);
        } else {
            component.setBackground(new Color(0xff, 0xe6, 0xe6));
        }
    }
}
