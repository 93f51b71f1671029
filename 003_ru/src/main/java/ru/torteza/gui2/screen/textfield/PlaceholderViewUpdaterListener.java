/*
 * Shows the given name in the label while the value is null or empty, and otherwise shows the
 * value passed through the formatter.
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

    @Override
    public void onChange(String value) {
        if(value == null || value.isEmpty()) {
            view.setText(name);
        } else {
            view.setText(formatter.format(value));
        }
    }
}
