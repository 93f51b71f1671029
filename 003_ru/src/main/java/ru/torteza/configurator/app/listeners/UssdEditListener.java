/*
 * Edits a USSD request field through the digital keyboard dialog. The dialog is seeded with the
 * field's current text, a length of 15 and the title. A non-empty result is written back and the
 * dialog closed. A null or empty result shows an error and leaves the keyboard open for another
 * try.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.resources.Messages;

/**
 * Listener редактирования USSD-запроса
 *
 */
public class UssdEditListener implements ActionListener {

    private final String title;
    private final JTextField field;
    private final LazyInitializator initializator;

    public UssdEditListener(String title, JTextField field, LazyInitializator initializator) {
        this.title = title;
        this.field = field;
        this.initializator = initializator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final DigitalKeyboardDialog kbd = initializator.getDigitalKeyboard();
        kbd.setKeyBoardListener(new KeyBoardListener() {

            @Override
            public void onResult(String data) {
                // When the input is rejected, the field is left unchanged and the keyboard stays
                // visible on top of the error message.
                if ((data == null || data.isEmpty())) {
                    JOptionPane.showMessageDialog(kbd, Messages.get("listener.ussd.void"), Messages.get("dialog.error"), JOptionPane.ERROR_MESSAGE);
                } else {
                    field.setText(data);
                    kbd.setVisible(false);
                }
            }
        });
        // 15 is passed where TextEditListener passes its maxLen.
        kbd.init(field.getText(), 15, true, title);
        kbd.setVisible(true);
    }
}
