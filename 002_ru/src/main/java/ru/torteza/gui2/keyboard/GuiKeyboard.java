/*
 * Contract for a Swing on-screen keyboard: it is set up from a Keyboard model and a locale,
 * reports input to listeners and is shown through its panel.
 */
package ru.torteza.gui2.keyboard;

import java.util.Locale;

import javax.swing.JPanel;

import ru.torteza.input.model.field.text.Keyboard;

public interface GuiKeyboard {
    void setLocale(Locale locale);

    void init(Keyboard keyboard);

    void addKeyboardListener(KeyboardListener kl);
    
    JPanel getPanel();
}
