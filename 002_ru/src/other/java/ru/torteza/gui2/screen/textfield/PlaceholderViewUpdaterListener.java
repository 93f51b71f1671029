/*
 * Shows a fixed name in the label while the field is empty and the formatted value otherwise, so
 * the name works as a placeholder.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JLabel;

import ru.torteza.input.model.field.text.Formatter;

public class PlaceholderViewUpdaterListener implements FieldListener {
    private String name;
    private JLabel view;
    private Formatter formatter;

    public PlaceholderViewUpdaterListener(String name, JLabel view, Formatter formatter) {
        this.name = name;
        this.view = view;
        this.formatter = formatter;
    }

    public void onChange(String value) {
        // Null is treated like empty, so the formatter is never called with a null or empty value.
        if (value == null || value.isEmpty()) {
            view.setText(name);
        } else {
            view.setText(formatter.format(value));
        }
    }
}
