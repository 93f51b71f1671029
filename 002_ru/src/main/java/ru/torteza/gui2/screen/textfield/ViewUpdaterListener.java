/*
 * Mirrors a field's value into a label through a formatter and can also pass the raw value on to a
 * screen listener.
 */
package ru.torteza.gui2.screen.textfield;

import javax.swing.JLabel;

import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.field.text.Formatter;

public class ViewUpdaterListener implements FieldListener {
    protected JLabel view;
    protected Formatter formatter;
    protected ScreenListener screenListener;
    
    /**
     * Without a screen listener, a change only updates the label.
     */
    public ViewUpdaterListener(JLabel view, Formatter formatter) {
        this.view = view;
        this.formatter = formatter;
    }
    public ViewUpdaterListener(JLabel view, Formatter formatter, ScreenListener screenListener) {
        this.view = view;
        this.formatter = formatter;
        this.screenListener = screenListener;
    }

    @Override
    public void onChange(String value) {
        // The label shows the formatted text, while the screen listener receives the unformatted
        // value.
        view.setText(formatter.format(value));
        if (screenListener != null) {
            screenListener.onRequest(value);
        }
    }
}
