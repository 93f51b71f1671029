/*
 * Static helpers that make a dialog hide itself when Escape is pressed in its window or when a
 * given button is clicked. Both use setVisible(false) rather than dispose, so the same dialog can
 * be shown again.
 */
package ru.torteza.configurator.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class DialogUtils {

    public static void setEscapeAction(final JDialog dialog) {
        // Zero modifiers means plain Escape, and WHEN_IN_FOCUSED_WINDOW fires it whichever
        // component inside the dialog has focus.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        dialog.getRootPane().
                registerKeyboardAction(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        dialog.setVisible(false);
                    }
                },
                stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public static void addCloseAction(final JButton closeButton, final JDialog dialog) {
        closeButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
    }
}
