/*
 * Lets the user edit an integer text field through the on-screen digital keyboard. On an action it
 * schedules work on the event thread that fetches the keyboard dialog from the LazyInitializator.
 * That work installs a listener bound to this field's bounds, primes the keyboard with the current
 * text, a length limit and a title, and shows it. Input inside the bounds is written back and the
 * keyboard hidden. Any other input shows an error box over the keyboard and leaves it open.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.resources.Messages;

public class IntegerEditListener implements ActionListener {

    /**
     * Both bounds are inclusive: a value equal to min or max is accepted.
     */
    private final int min;
    private final int max;
    private final String title;
    private final JTextField field;
    private final LazyInitializator initializator;

    public IntegerEditListener(int min, int max, String title, JTextField field, LazyInitializator initializator) {
        this.min = min;
        this.max = max;
        this.title = title;
        this.field = field;
        this.initializator = initializator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The keyboard is opened later on the event dispatch thread, after the current event has
        // finished.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                final DigitalKeyboardDialog kbd = initializator.getDigitalKeyboard();
                // The listener is installed on every opening, so the keyboard validates against
                // this field's bounds and writes to this field.
                kbd.setKeyBoardListener(new KeyBoardListener() {
                    @Override
                    public void onResult(String data) {
                        // Null or empty input is rejected with its own message before any parsing.
                        if ((data == null) || (data.isEmpty())) {
                            JOptionPane.showMessageDialog(
                                    kbd, Messages.get("listener.int.void"),
                                    Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            try {
                                // For example, with min 1 and max 255: "300" shows the maximum
                                // error, "0" shows the minimum error, and "12" is written.
                                // Letters, or a number beyond int range, raise
                                // NumberFormatException and show the digit error.
                                int val = Integer.parseInt(data);
                                if (val < min) {
                                    JOptionPane.showMessageDialog(
                                            kbd, MessageFormat.format(Messages.get("listener.int.min"), min),
                                            Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                if (val > max) {
                                    JOptionPane.showMessageDialog(
                                            kbd, MessageFormat.format(Messages.get("listener.int.max"), max),
                                            Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                // The field receives the text exactly as typed, so "007" stays
                                // "007" even though it was checked as 7.
                                field.setText(data);
                                kbd.setVisible(false);
                            } catch (NumberFormatException nfe) {
                                JOptionPane.showMessageDialog(
                                        kbd, Messages.get("listener.int.digit"),
                                        Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                });
                // The length limit is the number of characters in max, e.g. 3 for 255; a negative
                // max counts its minus sign.
                kbd.init(field.getText(), Integer.toString(max).length(), false, title);
                kbd.setVisible(true);
            }
        });
    }
}
