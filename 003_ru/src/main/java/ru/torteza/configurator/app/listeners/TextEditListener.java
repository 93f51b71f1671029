/*
 * Edits a text field through the letter keyboard dialog. The dialog is seeded with the field's
 * current text, the length limit and the title. Its result is written back to the field and the
 * dialog is hidden.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;

/**
 * Listener определяет поведения клавиатуры
 *
 */
public class TextEditListener implements ActionListener {

    private final String title;
    private final JTextField field;
    private final int maxLen;

    private final LazyInitializator initializator;

    public TextEditListener(String title, JTextField field, int maxLen, LazyInitializator initializator) {
        this.title = title;
        this.field = field;
        this.maxLen = maxLen;
        this.initializator = initializator;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final LetterKeyboardDialog kbd = initializator.getLetterKeyboard();
        // The listener is set again on every action, so results go to this listener's field and
        // not to one edited earlier.
        kbd.setKeyBoardListener(new KeyBoardListener() {

            @Override
            public void onResult(String data) {
                // Any result is accepted, including an empty one, unlike the USSD editor.
                field.setText(data);
                kbd.setVisible(false);
            }
        });
        kbd.init(field.getText(), maxLen, true, title);
        kbd.setVisible(true);
    }
}
