/*
 * Sets up a spinner for touch use with a 24-point font and a fixed 120 by 54 preferred size, and
 * makes its text field read-only so the value changes only through the arrow buttons.
 */
package ru.torteza.module.input.admin.panels;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * Счётчик для сенсорного экрана: крупный шрифт, значение меняется только кнопками.
 */
public class TouchSpinner extends JSpinner {

    private static final long serialVersionUID = 1L;

    public TouchSpinner(SpinnerModel model) {
        super(model);
        setFont(new Font("Tahoma", Font.PLAIN, 24));
        setPreferredSize(new Dimension(120, 54));
        JComponent editor = getEditor();
        // A custom editor is left as it is.
        if (editor instanceof JSpinner.DefaultEditor) {
            ((JSpinner.DefaultEditor) editor).getTextField().setEditable(false);
            ((JSpinner.DefaultEditor) editor).getTextField().setFont(getFont());
        }
    }
}
