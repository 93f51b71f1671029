/*
 * Adds the suggestion popup to the autocomplete base that has none, building it from the base's
 * model and the given renderer.
 */
package ru.torteza.gui2.screen.input;

import javax.swing.JLabel;
import javax.swing.ListCellRenderer;

import ru.torteza.input.model.field.autocomplete.AutoCompleteField;

public abstract class AutoCompleteInputComponent extends AutoCompleteInputComponentWithoutPopup {

    public AutoCompleteInputComponent(JLabel component, AutoCompleteField field, Object value, InputComponentListener listener, ListCellRenderer renderer) {
        super(component, field, value, listener);

        // Must follow super(...), because the popup is built from the model the base constructor
        // creates; until this line autoCompletePopup is null.
        autoCompletePopup = new JScrollPopupMenu(component, model, renderer);
        component.add(autoCompletePopup);
        component.setComponentPopupMenu(autoCompletePopup);
    }
}
